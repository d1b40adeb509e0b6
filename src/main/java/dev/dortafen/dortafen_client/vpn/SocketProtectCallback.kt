/*
 * Single-method callback that receives a socket descriptor and reports success as a Boolean.
 */
package dev.dortafen.dortafen_client.vpn

internal interface SocketProtectCallback {
    fun protect(socketFd: Int): Boolean
}
