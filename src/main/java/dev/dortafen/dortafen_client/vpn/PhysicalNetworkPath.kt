/*
 * Flattens Android LinkProperties into a data class of strings, string sets and an Int. Two
 * snapshots of a network path can then be compared by value with data-class equality, and because
 * the lists become sets, the order of entries does not matter.
 */
package dev.dortafen.dortafen_client.vpn

import android.net.LinkProperties
import android.os.Build

internal data class PhysicalNetworkPath(
    val interfaceName: String?,
    val addresses: Set<String>,
    val dns: Set<String>,
    val routes: Set<String>,
    val mtu: Int,
    val domains: String?,
    val proxy: String?,
    val privateDnsName: String?,
    val nat64Prefix: String?,
) {
    companion object {
        fun from(properties: LinkProperties): PhysicalNetworkPath = PhysicalNetworkPath(
            interfaceName = properties.interfaceName,
            addresses = properties.linkAddresses.map { "${it.address.hostAddress}/${it.prefixLength}" }.toSet(),
            dns = properties.dnsServers.map { it.hostAddress }.toSet(),
            routes = properties.routes.map { it.toString() }.toSet(),
            mtu = properties.mtu,
            domains = properties.domains,
            proxy = properties.httpProxy?.toString(),
            privateDnsName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) properties.privateDnsServerName else null,
            nat64Prefix = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) properties.nat64Prefix?.toString() else null,
        )
    }
}
