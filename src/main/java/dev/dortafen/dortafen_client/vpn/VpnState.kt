/*
 * Seven states; their declaration order sets each value's ordinal and natural ordering.
 */
package dev.dortafen.dortafen_client.vpn

enum class VpnState {
    IDLE,
    CONNECTING,
    RECONNECTING,
    CONNECTED,
    DEGRADED,
    DISCONNECTING,
    ERROR
}
