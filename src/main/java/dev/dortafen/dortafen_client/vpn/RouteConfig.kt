/*
 * Serializable value pair holding a route address string and its prefix length.
 */
package dev.dortafen.dortafen_client.vpn

import java.io.Serializable

data class RouteConfig(val address: String, val prefixLength: Int) : Serializable
