package dev.dortafen.dortafen_client.vpn

import org.json.JSONObject

/**
 * Resolves the selected outbound's server host names before the core starts, through the
 * underlying network, so the core never has to look them up inside its own tunnel. The original
 * host stays the TLS/REALITY server name.
 */
object GatewayBootstrap {
    private val IPV4_LITERAL = Regex("""\d{1,3}(\.\d{1,3}){3}""")

    fun resolve(coreConfigJson: String, nodeId: String, resolveHost: (String) -> String): String {
        val config = JSONObject(coreConfigJson)
        val outbounds = config.optJSONArray("outbounds")
        val outbound = (0 until (outbounds?.length() ?: 0))
            .mapNotNull { outbounds?.optJSONObject(it) }
            .firstOrNull { it.optString("tag") == nodeId }
            ?: throw IllegalStateException("Selected node is missing")

        var originalHost: String? = null
        val settings = outbound.optJSONObject("settings")
        for (key in listOf("vnext", "servers")) {
            val servers = settings?.optJSONArray(key) ?: continue
            for (i in 0 until servers.length()) {
                val server = servers.optJSONObject(i) ?: continue
                val host = server.optString("address")
                // An IPv6 literal holds a colon; host names hold none.
                if (host.isBlank() || host.contains(':') || IPV4_LITERAL.matches(host)) continue
                server.put("address", resolveHost(host))
                if (originalHost == null) originalHost = host
            }
        }

        val stream = outbound.optJSONObject("streamSettings")
        if (originalHost != null && stream != null) {
            for ((security, key) in listOf("tls" to "tlsSettings", "reality" to "realitySettings")) {
                if (stream.optString("security") != security && !stream.has(key)) continue
                val tls = stream.optJSONObject(key) ?: JSONObject().also { stream.put(key, it) }
                if (tls.optString("serverName").isBlank()) tls.put("serverName", originalHost)
            }
        }
        return config.toString()
    }
}
