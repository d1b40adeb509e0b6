/*
 * Maps VPN connection states to lowercase string values and parses them back, case-insensitively.
 */
package dev.dortafen.dortafen_client.bridge

enum class VpnState(val value: String) {
    IDLE("idle"),
    CONNECTING("connecting"),
    RECONNECTING("reconnecting"),
    CONNECTED("connected"),
    DEGRADED("degraded"),
    DISCONNECTING("disconnecting"),
    ERROR("error");

    companion object {
        fun fromString(value: String?): VpnState {
            // Any unmatched or null value, such as "Connected " with a trailing space, falls back
            // to IDLE.
            return entries.find { it.value.equals(value, ignoreCase = true) } ?: IDLE
        }
    }
}
