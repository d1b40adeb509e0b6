/*
 * Probes whether the app's own traffic gets through: a name lookup and an HTTP HEAD request to one
 * probe host. The two are handed to PathDiagnosticRunner as labelled steps, each returning a
 * result line. start passes the caller's isCurrent check and log sink on to that runner.
 */
package dev.dortafen.dortafen_client.vpn

import java.net.Inet4Address
import java.net.InetAddress
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks the app's own path through a new tunnel: a DNS lookup and an HTTP HEAD request, each
 * reported as one log line by [PathDiagnosticRunner].
 */
object AppPathDiagnostics {
    private const val PROBE_HOST = "one.one.one.one"
    private const val TIMEOUT_MS = 5_000

    private val runner = PathDiagnosticRunner(
        listOf(
            "dns" to {
                // The reported family is that of the first address after sorting with
                // InetAddressLengthComparator.
                val addresses = InetAddress.getAllByName(PROBE_HOST).sortedWith(InetAddressLengthComparator)
                val family = if (addresses.first() is Inet4Address) "ipv4" else "ipv6"
                "result=ok count=${addresses.size} first=$family"
            },
            "http" to {
                val connection = URL("http://$PROBE_HOST/").openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "HEAD"
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    "result=ok code=${connection.responseCode}"
                } finally {
                    connection.disconnect()
                }
            },
        ),
    )

    fun start(isCurrent: () -> Boolean, log: (String) -> Unit) = runner.start(isCurrent, log)
}
