// Stand-in for the hev-socks5-tunnel native library behind dev.dortafen_client.hev.HevSocks5Tunnel
// (JNI): a Robolectric shadow that keeps the running state and the counters of what it moved. The
// TUN device here is a plain file, so no packet passes and the counters stay at zero.
package dev.dortafen.shadows

import dev.dortafen.dortafen_client.hev.HevSocks5Tunnel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.net.InetSocketAddress
import java.net.Socket

@Implements(HevSocks5Tunnel::class)
class ShadowHevSocks5Tunnel {
    companion object {
        @Volatile private var running = false
        /** tx_packets, tx_bytes, rx_packets, rx_bytes. */
        private val stats = LongArray(4)

        /** Starts only on an open descriptor and a SOCKS5 server that answers a greeting. */
        @JvmStatic @Implementation protected fun nativeStart(tunFd: Int, socksIp: String, socksPort: Int): Boolean {
            if (tunFd < 0) return false
            val answers = runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(socksIp, socksPort), 1000)
                    socket.soTimeout = 1000
                    socket.getOutputStream().write(byteArrayOf(5, 1, 0))
                    socket.getInputStream().read() == 5 && socket.getInputStream().read() == 0
                }
            }.getOrDefault(false)
            if (answers) stats.fill(0)
            running = answers
            return answers
        }

        @JvmStatic @Implementation protected fun nativeStop(): Boolean {
            running = false
            return true
        }

        @JvmStatic @Implementation protected fun nativeIsRunning(): Boolean = running

        @JvmStatic @Implementation protected fun nativeGetStats(): LongArray = stats.copyOf()

        @JvmStatic @Resetter fun reset() {
            running = false
            stats.fill(0)
        }
    }
}
