/*
 * Checks the pure rules behind the service and the receivers against Robolectric's application,
 * without a Host. The rules cover restoring a tunnel after an update, the stored and cached state,
 * which APKs and bypassed apps are accepted, how crash reports are scrubbed, and how config,
 * network and log inputs are filtered. Each test feeds literal inputs and checks exact outputs.
 * DefaultVpnController's shared state is reset after every test, since it lives outside the
 * per-test application.
 */
package dev.dortafen.dortafen_client

import android.content.Context
import android.content.Intent
import dev.dortafen.dortafen_client.bridge.DefaultVpnController
import dev.dortafen.dortafen_client.bridge.VpnState
import dev.dortafen.dortafen_client.crash.AndroidExitInfoTracker
import dev.dortafen.dortafen_client.vpn.DiagnosticLogcat
import dev.dortafen.dortafen_client.vpn.GatewayBootstrap
import dev.dortafen.dortafen_client.vpn.Ipv6TunnelPolicy
import dev.dortafen.dortafen_client.vpn.NetworkChangeTracker
import dev.dortafen.dortafen_client.vpn.PackageReplacedReceiver
import dev.dortafen.dortafen_client.vpn.PerAppBypassPolicy
import dev.dortafen.dortafen_client.vpn.TunnelStateStorage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules the jobs rest on, related cases grouped. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = DefaultVpnController.resetState()

    @Test
    fun restoreAfterUpdateNeedsAWishPermissionAndSubscription() {
        // A fixed clock, so the exit timestamps below are exact offsets from it.
        val now = 1_000_000L
        // The defaults describe a case that restores, with permission prepared and a subscription
        // present; each assertion changes one or two inputs.
        fun restore(desired: Boolean?, auto: Boolean = false, importance: Int? = null, at: Long? = null, prepared: Boolean = true, subscribed: Boolean = true) =
            PackageReplacedReceiver.evaluateRestoreAction(desired, auto, importance, at, now, prepared, subscribed)
        // An explicit wish to be connected is enough on its own.
        assertTrue(restore(desired = true))
        // An explicit false wins even with an exit of importance 125 recorded at now.
        assertFalse(restore(desired = false, importance = 125, at = now))
        // With no stored wish, an exit exactly LEGACY_EXIT_MAX_AGE_MS old still counts, so the age
        // limit is inclusive.
        assertTrue(restore(desired = null, importance = 125, at = now - PackageReplacedReceiver.LEGACY_EXIT_MAX_AGE_MS))
        // The auto flag restores even against an explicit false.
        assertTrue(restore(desired = false, auto = true))
        // Without VPN permission, or without a subscription, nothing is restored, whatever the
        // wish.
        assertFalse(restore(desired = true, prepared = false))
        assertFalse(restore(desired = true, subscribed = false))

        // False one millisecond past the age limit, for a timestamp in the future, for importance
        // 100 and for no importance.
        assertFalse(PackageReplacedReceiver.legacyTunnelWasUp(125, now - PackageReplacedReceiver.LEGACY_EXIT_MAX_AGE_MS - 1, now))
        assertFalse(PackageReplacedReceiver.legacyTunnelWasUp(125, now + 1, now))
        assertFalse(PackageReplacedReceiver.legacyTunnelWasUp(100, now, now))
        assertFalse(PackageReplacedReceiver.legacyTunnelWasUp(null, now, now))
    }

    @Test
    fun tunnelStateStorageKeepsTheDesiredAndPendingFlags() {
        val prefs = TunnelStateStorage.getPrefs(app)
        assertFalse(TunnelStateStorage.hasDesiredState(prefs) || TunnelStateStorage.shouldRestore(prefs))
        // getDesiredState reads the raw was_connected key, so writing it by hand makes the desired
        // state true.
        prefs.edit().putBoolean("was_connected", true).commit()
        assertTrue(TunnelStateStorage.getDesiredState(prefs))
        TunnelStateStorage.setPendingUpdateRestore(prefs, true)
        // Setting the desired state to false also clears the pending update restore and writes
        // false to was_connected, as the next two assertions show.
        TunnelStateStorage.setDesiredState(prefs, false)
        assertFalse(TunnelStateStorage.isPendingUpdateRestore(prefs) || TunnelStateStorage.getDesiredState(prefs, default = true))
        assertFalse(prefs.getBoolean("was_connected", true))
        TunnelStateStorage.setPendingUpdateRestore(prefs, true)
        // A pending restore makes shouldRestore true even over a desired false.
        assertTrue(TunnelStateStorage.shouldRestore(prefs))
        // clearDesiredState drops both the desired state and the pending flag.
        TunnelStateStorage.clearDesiredState(prefs)
        assertFalse(TunnelStateStorage.hasDesiredState(prefs) || TunnelStateStorage.isPendingUpdateRestore(prefs))
    }

    @Test
    fun aCachedProfileIsASubscriptionWhenItHasAUrlConfigOrNodes() {
        // The same path ProfileCacheBridge writes to, which hasValidSubscription reads.
        val cache = File(app.noBackupFilesDir, "profile_cache.json")
        val receiver = PackageReplacedReceiver()
        assertFalse(receiver.hasValidSubscription(app))
        // A non-blank url, a non-empty cleanXrayConfig or a non-empty nodes list is each enough. A
        // blank url, an empty config and empty nodes together are not, and unparsable text is no
        // subscription.
        for ((profile, valid) in listOf(
            """{"url":"https://s"}""" to true,
            """{"cleanXrayConfig":{"outbounds":[]}}""" to true,
            """{"nodes":[{"tag":"n"}]}""" to true,
            """{"url":" ","cleanXrayConfig":{},"nodes":[]}""" to false,
            "not json" to false,
        )) {
            cache.writeText(profile)
            // The profile text is the failure message, so a failing case names itself.
            assertEquals(profile, valid, receiver.hasValidSubscription(app))
        }
    }

    @Test
    fun bypassListFromHeadersAndItsPriority() {
        // Header names and the mode are matched ignoring case and surrounding spaces. The list-set
        // header is used over the plain list, and its entries are trimmed, the ones that are not
        // package names dropped, and duplicates removed in first-seen order.
        assertEquals(listOf("com.a.b", "org.c"), PerAppBypassPolicy.fromHeaders(
            mapOf("Per-App-Proxy-Mode" to " Bypass ", "per-app-proxy-list" to "x", "per-app-proxy-list-set" to "com.a.b, bad name,org.c,com.a.b,single"),
        ))
        // Mode off gives an empty list; bypass without a list, proxy mode, or no headers give
        // null.
        assertEquals(emptyList<String>(), PerAppBypassPolicy.fromHeaders(mapOf("per-app-proxy-mode" to "off")))
        assertNull(PerAppBypassPolicy.fromHeaders(mapOf("per-app-proxy-mode" to "bypass")))
        assertNull(PerAppBypassPolicy.fromHeaders(mapOf("per-app-proxy-mode" to "proxy", "per-app-proxy-list" to "com.a.b")))
        assertNull(PerAppBypassPolicy.fromHeaders(emptyMap()))

        // A non-null third argument wins even when empty; null falls back to the first list when
        // it is non-empty, else to the second.
        assertEquals(emptyList<String>(), PerAppBypassPolicy.resolve(listOf("r.a"), listOf("c.a"), emptyList()))
        assertEquals(listOf("r.a"), PerAppBypassPolicy.resolve(listOf("r.a"), listOf("c.a"), null))
        assertEquals(listOf("c.a"), PerAppBypassPolicy.resolve(emptyList(), listOf("c.a"), null))
    }

    @Test
    fun apkIsAcceptedOnlyForThisPackageAndTheSameSigners() {
        val pkg = "dev.dortafen.dortafen_client"
        // Accepted only for a matching package name and the same non-empty signer set; a null or
        // other package, different signers, or two empty sets are refused.
        assertTrue(ApkInstallPolicy.accepts(pkg, pkg, setOf("s1"), setOf("s1")))
        assertFalse(ApkInstallPolicy.accepts(pkg, "other.app", setOf("s1"), setOf("s1")))
        assertFalse(ApkInstallPolicy.accepts(pkg, null, setOf("s1"), setOf("s1")))
        assertFalse(ApkInstallPolicy.accepts(pkg, pkg, setOf("s1"), setOf("s2")))
        assertFalse(ApkInstallPolicy.accepts(pkg, pkg, emptySet(), emptySet()))
    }

    @Test
    fun crashReportsHideSecretsAndPickTheirMessage() {
        // Each kind of secret becomes its bracketed marker, including the token after /sub/, the
        // proxy link, the address, the app data and home paths, and the UUID; the bearer keyword
        // comes out capitalised.
        assertEquals(
            "GET /[SUB] [PROXY_LINK] Bearer [TOKEN] [IP] [APP_DIR]/files [USER_DIR]/x [UUID]",
            AndroidExitInfoTracker.sanitize(
                "GET /sub/abcdef123 vless://u@h:443?x=1 bearer abc.def-123 192.168.1.20 " +
                    "/data/user/0/dev.dortafen.dortafen_client/files /home/alice/x 123e4567-e89b-12d3-a456-426614174000",
            ),
        )
        // For an ANR, the message is the last non-blank trace line, trimmed and sanitized, and the
        // same line goes into details as last_trace_line.
        val anr = AndroidExitInfoTracker.buildTraceReport("ANDROID_ANR", "\n  at a\n  at b 10.0.0.1\n\n", null, 1, 0, 200, 7L, "1.0")
        assertEquals("at b [IP]", anr["message"])
        assertEquals("at b [IP]", (anr["details"] as Map<*, *>)["last_trace_line"])
        // With an empty trace and a blank second text, a native crash falls back to a message
        // naming the signal passed, 11 here.
        val native = AndroidExitInfoTracker.buildTraceReport("ANDROID_NATIVE_CRASH", "", " ", 1, 11, 100, 7L, "1.0")
        assertEquals("Native crash (signal 11)", native["message"])
        // An ANR with no trace gets the fixed ANR message.
        assertEquals("Application Not Responding (ANR)", AndroidExitInfoTracker.buildTraceReport("ANDROID_ANR", "", null, 1, 0, 0, 0L, "")["message"])
    }

    @Test
    fun controllerMirrorTakesEachBroadcastAsAWholeSnapshot() {
        val events = mutableListOf<Any?>()
        val listener: (dev.dortafen.dortafen_client.bridge.VpnEvent) -> Unit = { events.add(it.state) }
        DefaultVpnController.addStateListener(listener)
        // The registration flag outlives the application of an earlier test: start from none.
        DefaultVpnController.unregisterReceiver(app)
        DefaultVpnController.registerReceiver(app)
        // The broadcast carries state, strict mode and connected-since; the receiver runs when the
        // main looper is idled.
        app.sendBroadcast(Intent(DefaultVpnController.ACTION_VPN_STATE_CHANGED)
            .putExtra(DefaultVpnController.EXTRA_VPN_STATE, "CONNECTED")
            .putExtra(DefaultVpnController.EXTRA_STRICT_MODE, true)
            .putExtra(DefaultVpnController.EXTRA_CONNECTED_SINCE, 42L))
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        var event = DefaultVpnController.getCurrentEvent()
        // The listener saw exactly one state, the one broadcast.
        assertEquals(listOf(VpnState.CONNECTED), events)
        assertTrue(event.strictMode && event.connectedSince == 42L)

        // An unknown state name resets the whole event: the state becomes IDLE, and the absent
        // extras fall back to false and null rather than keeping the earlier values.
        app.sendBroadcast(Intent(DefaultVpnController.ACTION_VPN_STATE_CHANGED).putExtra(DefaultVpnController.EXTRA_VPN_STATE, "bogus"))
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        event = DefaultVpnController.getCurrentEvent()
        assertEquals(VpnState.IDLE, event.state)
        assertFalse(event.strictMode)
        assertNull(event.connectedSince)
        // Removed so that neither the listener nor the receiver reaches into later tests.
        DefaultVpnController.removeStateListener(listener)
        DefaultVpnController.unregisterReceiver(app)
    }

    @Test
    fun gatewayHostsAreResolvedAndKeptAsServerNames() {
        // node-1 holds a host name and an IPv4 literal under vnext, with tls security but no
        // tlsSettings. node-2 holds a host name and an IPv6 literal under servers, with a
        // serverName already set. direct is never selected.
        val config = """{"outbounds":[
            {"tag":"node-1","settings":{"vnext":[{"address":"gw.example"},{"address":"10.0.0.9"}]},
             "streamSettings":{"security":"tls"}},
            {"tag":"node-2","settings":{"servers":[{"address":"other.example"},{"address":"2001:db8::1"}]},
             "streamSettings":{"realitySettings":{"serverName":"cover.example"}}},
            {"tag":"direct","settings":{"servers":[{"address":"keep.example"}]}}]}"""
        val resolved = mutableListOf<String>()
        // The resolver records each host it is asked for and answers one fixed address.
        fun resolve(node: String) = JSONObject(GatewayBootstrap.resolve(config, node) { resolved.add(it); "192.0.2.1" })
            .getJSONArray("outbounds")

        val first = resolve("node-1").getJSONObject(0)
        assertEquals("192.0.2.1", first.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        // tlsSettings is created from the security field alone and takes the original host name as
        // serverName.
        assertEquals("gw.example", first.getJSONObject("streamSettings").getJSONObject("tlsSettings").getString("serverName"))
        val second = resolve("node-2")
        // A serverName that is already set is kept.
        assertEquals("cover.example", second.getJSONObject(1).getJSONObject("streamSettings").getJSONObject("realitySettings").getString("serverName"))
        // Outbounds other than the selected one are left unresolved.
        assertEquals("keep.example", second.getJSONObject(2).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("address"))
        // Only host names are looked up, each once; the IPv4 and IPv6 literals never reach the
        // resolver.
        assertEquals(listOf("gw.example", "other.example"), resolved)
        // A tag missing from outbounds throws IllegalStateException.
        assertEquals("Selected node is missing", runCatching { resolve("node-3") }.exceptionOrNull()?.message)
    }

    @Test
    fun ipv6OnlyWhenTheCoreAnswersAaaa() {
        assertTrue(Ipv6TunnelPolicy.isEnabled("""{"dns":{"queryStrategy":"UseIP"}}"""))
        assertTrue(Ipv6TunnelPolicy.isEnabled("""{"dns":{"queryStrategy":"UseIPv6"}}"""))
        // Any other strategy, no strategy, and input that is not JSON all give false, since parse
        // errors are caught.
        for (config in listOf("""{"dns":{"queryStrategy":"UseIPv4"}}""", """{"dns":{}}""", "", "{oops")) {
            assertFalse(config, Ipv6TunnelPolicy.isEnabled(config))
        }
    }

    @Test
    fun networkChangesCountOnlyWhenTheNetworkOrPathDiffers() {
        val tracker = NetworkChangeTracker<String, String>()
        // The tracker starts at null and null, so a first update with both null is no change.
        assertFalse(tracker.update(null, null))
        assertTrue(tracker.update("wifi", "a"))
        assertFalse(tracker.update("wifi", "a"))
        assertTrue(tracker.update("wifi", "b"))
        assertTrue(tracker.update("cell", "b"))
        // Going back to null after a network counts as a change.
        assertTrue(tracker.update(null, null))
    }

    @Test
    fun diagnosticLogcatKeepsWarningsAndOwnTagsUpToTheLimit() {
        // Debug and info lines of other tags, an info line of a project tag, a warning, a
        // separator that does not match the threadtime pattern, and error and fatal lines with
        // padded tags.
        val lines = sequenceOf(
            "12-16 10:00:00.000  100  101 D OtherTag: debug noise",
            "12-16 10:00:00.001  100  101 I DortaFenVpnService: own info",
            "12-16 10:00:00.002  100  101 W OtherTag: a warning",
            "--------- beginning of main",
            "12-16 10:00:00.003  100  101 E libc    : an error",
            "12-16 10:00:00.004  100  101 F DEBUG   : fatal",
        )
        // With a limit of 2, only the last two kept lines remain, in order.
        assertEquals(
            listOf("12-16 10:00:00.003  100  101 E libc    : an error", "12-16 10:00:00.004  100  101 F DEBUG   : fatal"),
            DiagnosticLogcat.select(lines, 2),
        )
        // Four lines are kept: the project tag's info line, the warning, the error and the fatal;
        // the debug line and the separator are dropped.
        assertEquals(4, DiagnosticLogcat.select(lines, 10).size)
        // A limit of 0 keeps nothing, since each added line is removed at once.
        assertEquals(emptyList<String>(), DiagnosticLogcat.select(lines, 0))
    }
}
