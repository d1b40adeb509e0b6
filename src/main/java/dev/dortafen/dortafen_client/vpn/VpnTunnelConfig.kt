package dev.dortafen.dortafen_client.vpn

import java.io.Serializable

/**
 * VPN tunnel configuration.
 */
data class VpnTunnelConfig(
    val mtu: Int = DEFAULT_MTU,
    val ipv4Address: String = DEFAULT_IPV4_ADDRESS,
    val ipv4PrefixLength: Int = DEFAULT_IPV4_PREFIX,
    val ipv6Address: String = DEFAULT_IPV6_ADDRESS,
    val ipv6PrefixLength: Int = DEFAULT_IPV6_PREFIX,
    val routes: List<RouteConfig> = DEFAULT_ROUTES,
    val dnsServers: List<String> = DEFAULT_DNS_SERVERS,
    val sessionName: String = DEFAULT_SESSION_NAME,
    val blocking: Boolean = false,
    val disallowedApplications: List<String> = emptyList(),
    val ipv6Enabled: Boolean = false
) : Serializable {

    /** Routes filtered by IPv6 setting: only IPv4 routes when disabled. */
    val effectiveRoutes: List<RouteConfig>
        get() = routes.filter { ipv6Enabled || !it.address.contains(':') }

    /** IPv6 DNS servers stripped when disabled. */
    val effectiveDnsServers: List<String>
        get() = dnsServers.filter { ipv6Enabled || !it.contains(':') }

    companion object {
        const val DEFAULT_MTU = 1420
        const val DEFAULT_IPV4_ADDRESS = "172.19.0.1"
        const val DEFAULT_IPV4_PREFIX = 30
        const val DEFAULT_IPV6_ADDRESS = "fdfe:dcba:9876::1"
        /**
         * A /126 prefix likewise spans four IPv6 addresses.
         */
        const val DEFAULT_IPV6_PREFIX = 126
        const val DEFAULT_SESSION_NAME = "DortaFen"

        /**
         * Prefix length 0 matches every address, so these two entries send all IPv4 traffic, and
         * all IPv6 traffic when IPv6 is enabled, into the tunnel.
         */
        val DEFAULT_ROUTES = listOf(
            RouteConfig("0.0.0.0", 0),
            RouteConfig("::", 0)
        )

        /**
         * Neither address contains a colon, so both survive the effectiveDnsServers filter
         * whatever the IPv6 setting.
         */
        val DEFAULT_DNS_SERVERS = listOf("1.1.1.1", "8.8.8.8")
    }
}
