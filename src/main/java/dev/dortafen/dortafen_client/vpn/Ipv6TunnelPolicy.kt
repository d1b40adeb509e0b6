package dev.dortafen.dortafen_client.vpn

import org.json.JSONObject

/**
 * The tunnel carries IPv6 only when the core answers AAAA queries, that is when its
 * `dns.queryStrategy` is "UseIP" or "UseIPv6". Anything else keeps the tunnel IPv4-only.
 */
object Ipv6TunnelPolicy {
    fun isEnabled(coreConfigJson: String): Boolean = try {
        JSONObject(coreConfigJson).optJSONObject("dns")?.optString("queryStrategy") in setOf("UseIP", "UseIPv6")
    } catch (_: Exception) {
        false
    }
}
