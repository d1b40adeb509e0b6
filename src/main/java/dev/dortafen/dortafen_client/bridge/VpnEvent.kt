/*
 * Holds an immutable VPN status snapshot that DefaultVpnController sends to listeners; timestamp
 * defaults to the creation time.
 */
package dev.dortafen.dortafen_client.bridge

/**
 * One complete VPN state snapshot.
 */
data class VpnEvent(
    val state: VpnState,
    val message: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val isLockdown: Boolean = false,
    val strictMode: Boolean = false,
    val connectedSince: Long? = null
) {
    /**
     * Emits state as its value property rather than the enum, and connectedSince stays null when
     * unknown.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "state" to state.value,
            "message" to message,
            "timestamp" to timestamp,
            "isLockdown" to isLockdown,
            "strictMode" to strictMode,
            "connectedSince" to connectedSince
        )
    }
}
