package dev.dortafen.dortafen_client.vpn

/**
 * Правило per-app bypass для connect-пути.
 *
 * Все функции — чистые (без Android/Context).
 */
object PerAppBypassPolicy {

    /**
     * Разбирает per-app-bypass заголовки: для режима `off` — пустой список, для `bypass` —
     * список валидных имён пакетов без повторов, иначе (режим/список не задан или режим
     * неизвестен) — null.
     */
    fun fromHeaders(headers: Map<String, String>): List<String>? {
        // Имена заголовков сравниваются без учёта регистра.
        val headersCanonical: Map<String, String> =
            headers.mapKeys { it.key.lowercase() }
        // A missing mode header gives null, not an empty list.
        val mode = headersCanonical["per-app-proxy-mode"]
            ?.trim()
            ?.lowercase()
            ?: return null

        return when (mode) {
            "off" -> emptyList()
            "bypass" -> {
                // per-app-proxy-list-set takes precedence over per-app-proxy-list.
                val list = headersCanonical["per-app-proxy-list-set"] ?: headersCanonical["per-app-proxy-list"]
                list ?: return null
                // Blank and invalid names are dropped, keeping first-seen order. "bypass" with no
                // valid names gives an empty list, the same as "off".
                list.split(',')
                    .map { it.trim() }
                    .filter { DortaFenVpnService.isValidPackageName(it) }
                    .distinct()
            }
            else -> null // неизвестный режим
        }
    }

    /**
     * Выбирает итоговый список: полученный [fetched], если он есть; иначе непустой
     * [request]; иначе [cached].
     */
    fun resolve(
        request: List<String>,
        cached: List<String>,
        fetched: List<String>?,
    ): List<String> = when {
        // A fetched empty list still wins over request and cache.
        fetched != null -> fetched
        request.isNotEmpty() -> request
        else -> cached
    }
}
