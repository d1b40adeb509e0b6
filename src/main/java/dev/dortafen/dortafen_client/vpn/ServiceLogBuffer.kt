/*
 * Keeps the latest 250 timestamped log lines in memory, and all three methods are synchronized on
 * the object.
 */
package dev.dortafen.dortafen_client.vpn

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ServiceLogBuffer {
    const val MAX_LOGS = 250
    private val buffer = ArrayDeque<String>(MAX_LOGS)

    @Synchronized
    fun log(tag: String, message: String) {
        // Creates a formatter on every call that writes the current time in UTC, with milliseconds
        // and a literal Z suffix.
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
        val entry = "$timestamp [$tag] $message"
        // Once 250 entries are held, the oldest is removed before the new one is added.
        if (buffer.size >= MAX_LOGS) {
            buffer.removeFirst()
        }
        buffer.addLast(entry)
    }

    @Synchronized
    fun getLogs(): List<String> = buffer.toList()

    @Synchronized
    fun clear() {
        buffer.clear()
    }
}
