/*
 * End-to-end Robolectric tests of the tunnel service. They drive it through the VPN and
 * profile-cache channels and through Host events named after platform happenings: network loss,
 * package installs, notification taps and resume. Every node config redirects all connections to a
 * local HTTP server, so stopping that server makes connections through the node fail. Tests wait
 * on the state stream with host.until, and tearDown closes both the Host and the server.
 */
package dev.dortafen.dortafen_client.vpn

import android.app.NotificationManager
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import dev.dortafen.dortafen_client.storage.ProfileCacheBridge
import dev.dortafen.dortafen_client.bridge.VpnPlatformBridge
import dev.dortafen.example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val host = Host()
    /**
     * A var because the recovery test stops the server and opens a new one on the same port.
     */
    private var http = httpServer()

    @After
    fun tearDown() {
        host.close()
        http.stop(0)
    }

    /**
     * Port 0 picks a free port. Every path answers 204 with no body, which is what length -1
     * means.
     */
    private fun httpServer(port: Int = 0) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        start()
    }

    /** A core config whose node is a freedom outbound that redirects every connection to the local HTTP server. */
    private fun coreConfig() = """{"inbounds":[{"protocol":"socks","listen":"127.0.0.1","port":10808}],
        "outbounds":[{"tag":"node-1","protocol":"freedom","settings":{"redirect":"127.0.0.1:${http.address.port}"}}]}"""

    /**
     * Sends a complete startVpn request and waits until the state stream reports connected. The
     * disallowed list goes into the request unchanged.
     */
    private fun connect(disallowed: List<String> = emptyList()) {
        // A null prepare result makes VpnService.prepare report consent as already given, so no
        // consent screen is launched.
        ShadowVpnService.setPrepareResult(null)
        val reply = host.call(VPN, "startVpn", mapOf(
            "subscriptionUrl" to "https://sub.example/s", "selectedNodeId" to "node-1",
            "coreConfigJson" to coreConfig(), "disallowedApplications" to disallowed,
        ))
        assertEquals(true, reply.value)
        assertTrue(host.until(10.0) { host.state() == "connected" })
    }

    @Test
    fun connectBringsTheTunnelUpWithItsNotification() {
        connect()
        // The first idle is reported on listening, before any start. Connecting then arrives twice
        // before connected.
        assertEquals(listOf("idle", "connecting", "connecting", "connected"), host.events.map { it["state"] })
        // activeTunFd is set while the tunnel is up and cleared on disconnect, as the next test
        // checks.
        assertTrue(DortaFenVpnService.activeTunFd != null)
        val notifications = host.app.getSystemService(NotificationManager::class.java)
        // Exactly one notification is posted while connected.
        assertEquals(1, shadowOf(notifications).allNotifications.size)
    }

    @Test
    fun disconnectByStopVpnAndByTheNotificationsStopAction() {
        connect()
        assertEquals(true, host.call(VPN, "stopVpn").value)
        assertTrue(host.until(5.0) { host.service == null && host.state() == "idle" })
        assertNull(DortaFenVpnService.activeTunFd)

        connect()
        // Taps the notification's action at index 0, which must stop the service just as stopVpn
        // does.
        host.handle("tap 0")
        assertTrue(host.until(5.0) { host.service == null && host.state() == "idle" })
    }

    @Test
    fun statusFollowsTheServiceState() {
        // Before any start the stream holds a single idle event.
        assertEquals("idle", host.events.single()["state"])
        connect()
        val status = host.call(VPN, "getVpnStatus").value as Map<*, *>
        assertEquals("connected", status["state"])
        // The status poll and the last stream event agree on connectedSince, which must be a
        // positive timestamp.
        assertEquals(host.events.last()["connectedSince"], status["connectedSince"])
        assertTrue((status["connectedSince"] as Long) > 0)
    }

    @Test
    fun recoveryWaitsForTheNetworkThenDegradesAndRetries() {
        connect()
        // While the network is gone, the service reports its waiting-for-network message instead
        // of failing.
        host.handle("network lost")
        assertTrue(host.until(5.0) { host.events.last()["message"] == "Ожидание сети" })
        host.handle("network available")
        // Returning network brings the tunnel back without a new start request.
        assertTrue(host.until(5.0) { host.state() == "connected" })

        val port = http.address.port
        // Stopping the server makes every connection through the node fail. The service moves to
        // reconnecting and, within the longer deadline, gives up into degraded with the tunnel
        // descriptor released.
        http.stop(0)
        assertTrue(host.until(10.0) { host.state() == "reconnecting" })
        assertTrue(host.until(70.0) { host.state() == "degraded" })
        assertNull(DortaFenVpnService.activeTunFd)

        // Reopened on the same port because the config still redirects there. retryVpn then
        // reconnects from degraded.
        http = httpServer(port)
        assertEquals(true, host.call(VPN, "retryVpn").value)
        assertTrue(host.until(10.0) { host.state() == "connected" })
    }

    @Test
    fun profileCacheIsSavedReadClearedAndHeardByTheService() {
        // The package is installed before connecting, so the saved profile's bypass entry names a
        // known app.
        host.handle("install com.example.bank")
        connect()
        val profile = """{"url":"https://sub.example/s","selectedNodeId":"node-1","disallowedApplications":["com.example.bank"]}"""
        // save takes the raw JSON text, and read returns it unchanged.
        assertEquals(true, host.call(ProfileCacheBridge.CHANNEL_NAME, "save", profile).value)
        assertEquals(profile, host.call(ProfileCacheBridge.CHANNEL_NAME, "read").value)
        // The running service applies the saved profile's bypass list while staying connected.
        assertTrue(host.until(5.0) { host.service!!.get().appliedDisallowedApps == setOf("com.example.bank") && host.state() == "connected" })

        assertEquals(true, host.call(ProfileCacheBridge.CHANNEL_NAME, "clear").value)
        // After clear, read gives null.
        assertNull(host.call(ProfileCacheBridge.CHANNEL_NAME, "read").value)
    }

    private fun cacheProfile(config: String? = coreConfig()) {
        // A non-null config is appended as a cleanXrayConfig field, so for a config C the saved
        // text ends with "cleanXrayConfig":C}. A null config saves the URL and node only.
        val clean = config?.let { ""","cleanXrayConfig":$it""" }.orEmpty()
        host.call(ProfileCacheBridge.CHANNEL_NAME, "save", """{"url":"https://sub.example/s","selectedNodeId":"node-1"$clean}""")
    }

    @Test
    fun updateRestoresTheDesiredTunnelFromTheProfileCache() {
        cacheProfile()
        // With the desired-state flag and a cached profile set, the package-replaced broadcast
        // alone must bring the tunnel up, with no channel call.
        TunnelStateStorage.setDesiredState(host.app, true)
        ShadowVpnService.setPrepareResult(null)
        host.app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(host.until(10.0) { host.state() == "connected" })
    }

    @Test
    fun resumeAsksForConsentThenRestoresTheTunnel() {
        cacheProfile()
        host.call(VPN, "setAutoConnect", true)
        // With auto-connect on and a cached profile, resume must connect and record the tunnel as
        // desired.
        host.handle("resume")
        assertTrue(host.until(10.0) { host.state() == "connected" })
        assertTrue(TunnelStateStorage.getDesiredState(host.app))
    }

    @Test
    fun subscriptionIsFetchedOverHttpsWithTheIdentityHeadersAfterWaitingForANetworkAndRetrying() {
        // status is the value of the status header, and null sends no header. It starts as
        // unavailable, which holds the service in connecting until the test switches it to active.
        var status: String? = "unavailable"
        var hwid: String? = null
        val profile = """{"outbounds":[{"tag":"node-1","protocol":"freedom","settings":{"redirect":"127.0.0.1:${http.address.port}"}}]}"""
        // The JVM's configured trust store doubles as the server's key store. A client using
        // default trust settings therefore accepts this server's certificate.
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, "dortafen".toCharArray()) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "dortafen".toCharArray()) }.keyManagers, null, null)
        }
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            // Records the hardware-id header of each request and answers with a profile whose node
            // redirects to the local HTTP server.
            createContext("/sub") { exchange ->
                hwid = exchange.requestHeaders.getFirst("x-hwid")
                status?.let { exchange.responseHeaders.add("X-DortaFen-Status", it) }
                exchange.sendResponseHeaders(200, profile.length.toLong())
                exchange.responseBody.use { it.write(profile.toByteArray()) }
            }
            start()
        }
        try {
            val url = "https://127.0.0.1:${https.address.port}/sub"
            ShadowVpnService.setPrepareResult(null)
            // The network is reported lost before the start, so the fetch must first wait for it.
            host.handle("network lost")
            // An empty coreConfigJson makes the service fetch its config from the subscription
            // URL.
            DortaFenVpnService.start(host.app, subscriptionUrl = url, selectedNodeId = "node-1", coreConfigJson = "")
            assertTrue(host.until(5.0) { host.events.last()["message"] == "Ожидание сети" })
            host.handle("network available")
            assertTrue(host.until(20.0) { hwid != null && host.state() == "connecting" })
            status = "active"
            assertTrue(host.until(40.0) { host.state() == "connected" })
            assertTrue(hwid!!.matches(Regex("[0-9a-f]{64}")))

            val service = host.service!!.get()
            status = null
            // With no status header, a direct fetch still returns a config naming the node.
            assertTrue(service.fetchCoreConfigWithConfirmation(url, "node-1", 0).contains("node-1"))
            // Each of these status values must throw its own exception type instead of returning a
            // config.
            for ((header, error) in listOf("expired" to SubscriptionExpiredException::class, "limit" to SubscriptionLimitException::class)) {
                status = header
                try {
                    service.fetchCoreConfigWithConfirmation(url, "node-1", 0)
                    fail("$header must not give a config")
                } catch (e: Exception) {
                    // The exact class is compared, so a subclass would fail the check.
                    assertEquals(error, e::class)
                }
            }
        } finally {
            https.stop(0)
        }
    }

    @Test
    fun bypassListComesFromTheRequestAndFollowsPackageChanges() {
        host.handle("install com.example.bank")
        val apps = host.call(VPN, "getInstalledApps").value as List<*>
        // The installed-app list holds exactly the installed package, as maps keyed by
        // packageName.
        assertEquals(listOf("com.example.bank"), apps.map { (it as Map<*, *>)["packageName"] })

        // The entry that is not an installed package is dropped from the applied set.
        connect(disallowed = listOf("com.example.bank", "not a package"))
        val service = host.service!!.get()
        assertEquals(setOf("com.example.bank"), service.appliedDisallowedApps)

        host.handle("uninstall com.example.bank")
        // Uninstalling the package empties the applied set while the tunnel stays connected.
        assertTrue(host.until(5.0) { service.appliedDisallowedApps.isEmpty() && host.state() == "connected" })
    }

    companion object {
        const val VPN = VpnPlatformBridge.METHOD_CHANNEL_NAME
    }
}
