// Stand-in for the native proxy core behind dev.dortafen.core.mobile.Mobile (a gomobile binding of
// a whole engine that no registry has): a Robolectric shadow of its natives. startCore runs a real
// SOCKS5 server (no authentication, CONNECT) on the config's socks inbound and relays each
// connection to its destination, or to a freedom outbound's settings.redirect "host:port" when the
// config has one; each upstream socket's descriptor goes to the registered SocketProtector first.
package dev.dortafen.shadows

import dev.dortafen.core.mobile.Mobile
import dev.dortafen.core.mobile.SocketProtector
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.SocketChannel
import java.util.concurrent.CopyOnWriteArraySet

/**
 * startCore reads the first socks inbound and the first non-blank freedom redirect, closes any
 * earlier server, then binds and runs one daemon accept thread that hands each client to its own
 * daemon thread. Client and upstream sockets are kept in the connections set, so stopCore and
 * reset can close the server and the open relays together. generateConfig checks the payload, then
 * the port, then the JSON, and throws the same shared Exception objects that the getErr getters
 * return, so a caller can compare errors by identity.
 */
@Implements(Mobile::class)
class ShadowMobile {
    companion object {
        private val errEmptyProfilePayload = Exception("empty profile payload")
        private val errInvalidProfileJSON = Exception("invalid profile JSON")
        private val errInvalidSocksPort = Exception("invalid socks port")

        @Volatile private var protector: SocketProtector? = null
        @Volatile private var server: ServerSocket? = null
        private val connections = CopyOnWriteArraySet<Socket>()

        @JvmStatic @Implementation protected fun _init() {}

        @JvmStatic @Implementation protected fun setSocketProtector(p: SocketProtector?) {
            protector = p
        }

        @JvmStatic @Implementation protected fun isCoreRunning(): Boolean = server?.isClosed == false

        @JvmStatic @Implementation protected fun startCore(configJSON: String) {
            val config = JSONObject(configJSON)
            val inbound = config.objects("inbounds").firstOrNull { it.optString("protocol") == "socks" }
                ?: throw IllegalArgumentException("config has no socks inbound")
            val redirect = config.objects("outbounds")
                .filter { it.optString("protocol") == "freedom" }
                .mapNotNull { it.optJSONObject("settings")?.optString("redirect")?.takeIf(String::isNotBlank) }
                .firstOrNull()
            stopCore()
            val listen = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"))
            val socket = ServerSocket(inbound.getInt("port"), 50, listen)
            server = socket
            Thread({
                while (!socket.isClosed) {
                    val client = runCatching { socket.accept() }.getOrNull() ?: break
                    connections.add(client)
                    Thread({
                        try {
                            serve(client, redirect)
                        } catch (_: Exception) {
                        } finally {
                            connections.remove(client)
                        }
                    }, "core-socks-client").apply { isDaemon = true }.start()
                }
            }, "core-socks-accept").apply { isDaemon = true }.start()
        }

        @JvmStatic @Implementation protected fun stopCore() {
            server?.close()
            server = null
            connections.forEach { runCatching { it.close() } }
            connections.clear()
        }

        @JvmStatic @Implementation protected fun generateConfig(profileJSON: ByteArray?, socksPort: Long): String {
            if (profileJSON == null || profileJSON.isEmpty()) throw errEmptyProfilePayload
            if (socksPort !in 1..65535) throw errInvalidSocksPort
            val outbounds = try {
                JSONObject(String(profileJSON, Charsets.UTF_8)).getJSONArray("outbounds")
            } catch (e: Exception) {
                throw errInvalidProfileJSON
            }
            val inbound = JSONObject().put("protocol", "socks").put("listen", "127.0.0.1").put("port", socksPort)
                .put("settings", JSONObject().put("auth", "noauth"))
            return JSONObject().put("inbounds", JSONArray().put(inbound)).put("outbounds", outbounds).toString()
        }

        @JvmStatic @Implementation protected fun getErrEmptyProfilePayload(): Exception = errEmptyProfilePayload

        @JvmStatic @Implementation protected fun getErrInvalidProfileJSON(): Exception = errInvalidProfileJSON

        @JvmStatic @Implementation protected fun getErrInvalidSocksPort(): Exception = errInvalidSocksPort

        @JvmStatic @Resetter fun reset() {
            stopCore()
            protector = null
        }

        private fun JSONObject.objects(key: String): List<JSONObject> =
            optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()

        /** One SOCKS5 client: greeting, CONNECT request, then a relay both ways. */
        private fun serve(client: Socket, redirect: String?) {
            client.use {
                val input = DataInputStream(client.getInputStream())
                val output = client.getOutputStream()
                if (input.readUnsignedByte() != 5) return
                input.readFully(ByteArray(input.readUnsignedByte()))
                output.write(byteArrayOf(5, 0))
                val header = ByteArray(4).also(input::readFully)
                val host = when (header[3].toInt()) {
                    1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
                    3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully), Charsets.US_ASCII)
                    4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
                    else -> return reply(output, 8)
                }
                val port = input.readUnsignedShort()
                if (header[1].toInt() != 1) return reply(output, 7)
                val target = redirect?.let { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
                    ?: InetSocketAddress(host, port)
                val upstream = SocketChannel.open()
                try {
                    val fd = upstream.javaClass.getDeclaredField("fdVal").apply { isAccessible = true }.getInt(upstream)
                    if (protector?.protect(fd.toLong()) == false) return reply(output, 2)
                    upstream.socket().connect(target, 5000)
                } catch (e: Exception) {
                    upstream.close()
                    return reply(output, 5)
                }
                upstream.socket().use { remote ->
                    connections.add(remote)
                    reply(output, 0)
                    val back = Thread({ relay(remote.getInputStream(), output, client) }, "core-socks-relay").apply { isDaemon = true }
                    back.start()
                    relay(input, remote.getOutputStream(), remote)
                    back.join()
                    connections.remove(remote)
                }
            }
        }

        private fun reply(output: OutputStream, code: Int) =
            output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))

        /** Copies until either side closes, then half-closes the receiving socket. */
        private fun relay(from: InputStream, to: OutputStream, receiver: Socket) {
            runCatching { from.copyTo(to) }
            runCatching { receiver.shutdownOutput() }
        }
    }
}
