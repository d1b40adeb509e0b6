/*
 * Single-method callback that receives a VpnState together with a message string.
 */
package dev.dortafen.dortafen_client.vpn

interface VpnStateListener {
    fun onStateChanged(state: VpnState, message: String)
}
