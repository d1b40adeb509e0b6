/*
 * Collects native-crash and ANR exit records from Android's process exit history and turns them
 * into redacted report maps. getPendingExitCrashes returns only records newer than a timestamp
 * kept in SharedPreferences, and it never advances that timestamp itself. Only acknowledge moves
 * it forward, so the same records come back on every call until acknowledge is given their newest
 * timestamp. Each record's trace is read with a cap, scrubbed by sanitize and packed by
 * buildTraceReport.
 */
package dev.dortafen.dortafen_client.crash

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.InputStream

object AndroidExitInfoTracker {

    private const val TAG = "AndroidExitInfoTracker"
    private const val PREFS_NAME = "dortafen_exit_crashes"
    private const val KEY_LAST_TIMESTAMP = "last_reported_timestamp"

    const val CODE_NATIVE_CRASH = "ANDROID_NATIVE_CRASH"
    const val CODE_ANR = "ANDROID_ANR"

    /** Limits for how much trace is read and how much of it is reported. */
    private const val MAX_TRACE_BYTES = 32 * 1024
    private const val MAX_TRACE_CHARS = 16_384

    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getLastReportedTimestamp(context: Context): Long {
        return getPrefs(context).getLong(KEY_LAST_TIMESTAMP, 0L)
    }

    /**
     * The stored cutoff only moves forward: an older or equal timestamp is ignored, so
     * acknowledging out of order never re-exposes reported records.
     */
    fun acknowledge(context: Context, maxTimestamp: Long) {
        val prefs = getPrefs(context)
        val current = prefs.getLong(KEY_LAST_TIMESTAMP, 0L)
        if (maxTimestamp > current) {
            prefs.edit().putLong(KEY_LAST_TIMESTAMP, maxTimestamp).apply()
            Log.i(TAG, "Acknowledged exit crashes up to timestamp $maxTimestamp")
        }
    }

    fun getPendingExitCrashes(context: Context, maxRecords: Int = 10): List<Map<String, Any?>> {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30 (R), so
        // older devices report nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()

        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()
        val lastTs = getLastReportedTimestamp(context)

        val exitInfos = try {
            // A pid of 0 asks for exits of every process of this package, capped at maxRecords
            // entries.
            am.getHistoricalProcessExitReasons(context.packageName, 0, maxRecords)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get exit reasons", e)
            return emptyList()
        }

        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) { "unknown" }

        val result = mutableListOf<Map<String, Any?>>()
        for (info in exitInfos) {
            // Records at or before the acknowledged cutoff are skipped; a cutoff of 0 lets every
            // returned record through.
            if (info.timestamp <= lastTs) continue

            val code = when (info.reason) {
                ApplicationExitInfo.REASON_CRASH_NATIVE -> CODE_NATIVE_CRASH
                ApplicationExitInfo.REASON_ANR -> CODE_ANR
                else -> continue // only native crashes and ANRs are reported
            }

            result.add(
                buildTraceReport(
                    code = code,
                    rawTrace = readTrace(info.getTraceInputStream()),
                    description = info.description,
                    pid = info.pid,
                    status = info.status,
                    importance = info.importance,
                    timestamp = info.timestamp,
                    versionName = appVersion
                )
            )
        }

        // Reports are ordered oldest first, so the last item holds the timestamp to pass to
        // acknowledge.
        return result.sortedBy { it["timestamp"] as? Long ?: 0L }
    }

    fun buildTraceReport(
        code: String,
        rawTrace: String,
        description: String?,
        pid: Int,
        status: Int,
        importance: Int,
        timestamp: Long,
        versionName: String
    ): Map<String, Any?> {
        // The last non-blank trace line is used, or the description when the trace has none.
        // Either way it is sanitized.
        val lastTraceLine = sanitize(extractLastLine(rawTrace).ifBlank { description.orEmpty() })
        // Truncation happens after redaction, so a placeholder can never expose half of a secret
        // that sat across the cut.
        val sanitizedTrace = sanitize(rawTrace).take(MAX_TRACE_CHARS)
        val sanitizedDescription = description?.let(::sanitize)
        // Message priority is the non-blank sanitized description, then the last trace line, then
        // a fixed text. For example, a native crash with no description, an empty trace and status
        // 11 yields "Native crash (signal 11)".
        val safeMessage = sanitizedDescription?.takeIf { it.isNotBlank() }
            ?: lastTraceLine.ifBlank {
                if (code == CODE_ANR) "Application Not Responding (ANR)"
                else "Native crash (signal $status)"
            }

        return mapOf(
            "code" to code,
            "message" to safeMessage,
            "stackTrace" to sanitizedTrace,
            "details" to mapOf(
                "last_trace_line" to lastTraceLine,
                "last_line" to lastTraceLine,
                "description" to sanitizedDescription.orEmpty(),
                "pid" to pid,
                "status" to status,
                "importance" to importance,
                "timestamp" to timestamp
            ),
            "timestamp" to timestamp,
            "clientVersion" to versionName
        )
    }

    fun readTrace(stream: InputStream?): String =
        stream?.let { inputStream ->
            try {
                buildString {
                    inputStream.bufferedReader().use { reader ->
                        var consumed = 0
                        var line = reader.readLine()
                        // The budget counts characters plus one per newline. It is checked before
                        // each line, so the last line appended can overrun it: at 32,760 consumed,
                        // a 100-character line is still added, ending at 32,861.
                        while (line != null && consumed < MAX_TRACE_BYTES) {
                            append(line).append('\n')
                            consumed += line.length + 1
                            line = reader.readLine()
                        }
                    }
                }.trim()
            } catch (e: Exception) {
                // Any read failure yields an empty trace rather than dropping the whole record.
                Log.w(TAG, "Error reading exit trace", e)
                ""
            }
        }.orEmpty()

    fun extractLastLine(traceText: String): String =
        traceText.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.lastOrNull().orEmpty()

    fun sanitize(text: String): String {
        // Proxy links are replaced before IPv4 addresses, so a link that contains an IP is removed
        // whole instead of leaving its other parts behind.
        var sanitized = text.replace(Regex("""/(?:sub-gate|sub-secret-link|sub)/[a-zA-Z0-9_-]{6,64}"""), "/[SUB]")
        sanitized = sanitized.replace(Regex("""(?:vless|hysteria2|hy2|vmess|trojan|ss)://[^\s]+"""), "[PROXY_LINK]")
        sanitized = sanitized.replace(Regex("""(?i)bearer\s+[a-zA-Z0-9_.-]{6,64}"""), "Bearer [TOKEN]")
        sanitized = sanitized.replace(Regex("""\b\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}\b"""), "[IP]")
        sanitized = sanitized.replace(Regex("""/data/user/\d+/[^/\s]+"""), "[APP_DIR]")
        sanitized = sanitized.replace(Regex("""(?:/home|/Users)/[^/\s]+"""), "[USER_DIR]")
        sanitized = sanitized.replace(
            Regex("""[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"""), "[UUID]"
        )
        return sanitized
    }
}
