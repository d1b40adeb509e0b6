package dev.dortafen.dortafen_client.vpn

/**
 * Picks the lines worth a support report out of `logcat -v threadtime` output: warnings and worse,
 * and every line of the project's own tags.
 */
object DiagnosticLogcat {
    private val PROJECT_TAGS = setOf(
        "DortaFenVpnService",
        "DefaultVpnController",
        "VpnPlatformBridge",
        "MainActivity",
        "PackageReplacedReceiver",
        "TunnelStateStorage",
        "AndroidExitInfoTracker",
    )

    private val REPORTED_PRIORITIES = setOf("W", "E", "F")

    /** "MM-DD HH:MM:SS.mmm  PID  TID P TAG: message"; the tag is padded before the colon. */
    private val THREADTIME_LINE = Regex("""^\S+\s+\S+\s+\d+\s+\d+\s+([A-Z])\s+(.*?)\s*: """)

    /** The last [maxLines] kept lines, in their order. */
    fun select(lines: Sequence<String>, maxLines: Int): List<String> {
        val kept = ArrayDeque<String>()
        for (line in lines) {
            val (priority, tag) = THREADTIME_LINE.find(line)?.destructured ?: continue
            if (priority in REPORTED_PRIORITIES || tag in PROJECT_TAGS) {
                kept.addLast(line)
                if (kept.size > maxLines) kept.removeFirst()
            }
        }
        return kept.toList()
    }
}
