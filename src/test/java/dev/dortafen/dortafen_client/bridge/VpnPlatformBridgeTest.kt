/*
 * Robolectric tests that drive the VPN method channel as the Dart side would, through Host.call on
 * the channel name. Each test checks the reply's value or error code, then the effect it leaves in
 * the Android shadows: shared preferences, started activities and services, and files in the cache
 * directory. JUnit builds a new instance per test, so each test gets its own Host, which tearDown
 * closes.
 */
package dev.dortafen.dortafen_client.bridge

import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dev.dortafen.dortafen_client.identity.AndroidHardwareIdTest
import dev.dortafen.dortafen_client.vpn.ServiceLogBuffer
import dev.dortafen.example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class VpnPlatformBridgeTest {
    private val host = Host()

    @After
    fun tearDown() = host.close()

    /**
     * Tests read the reply's value on success and its error code when the bridge refuses the call.
     */
    private fun call(method: String, arguments: Any? = null) = host.call(VPN, method, arguments)

    /**
     * nextStartedActivity removes the intent it returns. Successive calls therefore walk the
     * started activities in order, and each assertion consumes exactly one launch.
     */
    private fun startedActivity(): Intent = shadowOf(host.app).nextStartedActivity

    @Test
    fun settingsArePersisted() {
        // Fresh preferences give false, so auto-connect is off by default.
        assertEquals(false, call("getAutoConnect").value)
        call("setAutoConnect", mapOf("autoConnect" to true))
        // setAutoConnect takes a map here and setStrictMode takes a bare Boolean.
        call("setStrictMode", true)
        // The preference file and key names are read directly. This pins the stored names, not
        // only the round trip through the channel.
        val prefs = host.app.getSharedPreferences("dortafen_vpn_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("auto_connect", false) && prefs.getBoolean("strict_kill_switch", false))
        assertEquals(true, call("getAutoConnect").value)
        assertEquals(true, call("getStrictMode").value)
        // Lockdown stays false with strict mode on, so the two are reported separately.
        assertEquals(false, call("isLockdownEnabled").value)
        // A non-Boolean argument is not ignored: the string "yes" turns auto-connect off.
        call("setAutoConnect", "yes")
        assertEquals(false, call("getAutoConnect").value)
    }

    @Test
    fun identityHeadersCarryAStableHardwareId() {
        val first = call("getSubscriptionHeaders").value as Map<*, *>
        // 64 lowercase hex characters, that is 32 bytes written in hex.
        assertTrue((first["x-hwid"] as String).matches(Regex("[0-9a-f]{64}")))
        assertEquals("android/1.0.0", first["X-DortaFen-Client"])
        // A second call gives an equal map, so the id is stable across calls.
        assertEquals(first, call("getSubscriptionHeaders").value)
        // Also runs the identity package's own checks and expects them to report success.
        assertTrue(AndroidHardwareIdTest.runAllTests())
    }

    @Test
    fun deviceAndSystemCallsOpenTheirScreens() {
        val info = call("getDeviceInfo").value as Map<*, *>
        assertEquals("1.0.0", info["versionName"])
        // Both values match the Robolectric shadows' defaults; the test configures neither.
        assertEquals(true, call("areNotificationsEnabled").value)
        assertEquals(false, call("isIgnoringBatteryOptimizations").value)
        // Each bridge method must open the screen of its settings action. Private DNS maps to the
        // wireless settings screen.
        val screens = mapOf(
            "openNotificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "openVpnSettings" to Settings.ACTION_VPN_SETTINGS,
            "openPrivateDnsSettings" to Settings.ACTION_WIRELESS_SETTINGS,
            "openBatterySettings" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            "requestIgnoreBatteryOptimizations" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        )
        for ((method, action) in screens) {
            // The method name is the assertion message, so a failure names the call that broke.
            assertEquals(method, true, call(method).value)
            assertEquals(method, action, startedActivity().action)
        }
        // Surrounding spaces are trimmed before parsing, so the started intent's data has none.
        assertEquals(true, call("openUrl", mapOf("url" to " https://t.me/dortafen ")).value)
        assertEquals(Uri.parse("https://t.me/dortafen"), startedActivity().data)
    }

    @Test
    fun openUrlAllowsOnlyHttpsToListedHosts() {
        // Scheme and host match case-insensitively, since the upper-case URL passes. A subdomain
        // of a listed host is accepted.
        for (url in listOf("https://github.com/x", "https://api.github.com/x", "HTTPS://T.ME/x")) {
            assertEquals(url, true, call("openUrl", url).value)
        }
        // Rejected inputs: plain http, a host that only ends in a listed name, a user-info prefix,
        // a listed name followed by more labels, empty input and null.
        for (url in listOf("http://github.com/x", "https://notgithub.com/x", "https://user@github.com/x", "https://github.com.evil.example/", "", null)) {
            assertEquals(url, false, call("openUrl", url).value)
        }
    }

    @Test
    fun startVpnNeedsUrlNodeAndConfig() {
        // Each entry lacks something: the core config, a non-blank URL (blank counts as missing),
        // or a map at all (a list, a bare string, or null).
        val invalid = listOf(
            mapOf("subscriptionUrl" to "https://s", "selectedNodeId" to "node-1"),
            mapOf("subscriptionUrl" to " ", "selectedNodeId" to "node-1", "coreConfigJson" to "{}"),
            listOf("https://s", "node-1"),
            "https://s",
            null,
        )
        for (arguments in invalid) {
            assertEquals("$arguments", "INVALID_ARGUMENT", call("startVpn", arguments).error)
        }
        // No rejected call may start the service.
        assertNull(shadowOf(host.app).nextStartedService)
    }

    @Test
    fun supportReportCollectsLogsArchivesSharesAndPicksImages() {
        // The log buffer is written directly and read back through the channel, with the tag in
        // brackets before the message.
        ServiceLogBuffer.log("DortaFenVpnService", "report marker")
        assertTrue((call("getServiceLogs").value as String).contains("[DortaFenVpnService] report marker"))

        // The files map goes from entry path to text. The reply is the archive's path on disk.
        val archive = call("createReportArchive", mapOf("fileName" to "r.zip", "files" to mapOf("logs/a.txt" to "hello"))).value as String
        ZipFile(archive).use { assertEquals("hello", it.getInputStream(it.getEntry("logs/a.txt")).reader().readText()) }
        assertEquals(true, call("shareReportFile", mapOf("path" to archive)).value)
        // Sharing wraps the send intent in a chooser, so the real intent is the chooser's
        // EXTRA_INTENT. Its content URI means the zip is handed out through a provider, not as a
        // raw file path.
        val shared = startedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/zip", shared.type)
        assertEquals("content", shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)

        assertEquals(true, call("exportAndShareReport", mapOf("fileName" to "r.txt", "content" to "text")).value)
        // Exported text is written under a reports folder in the cache directory, using the given
        // file name.
        assertEquals("text", File(host.app.cacheDir, "reports/r.txt").readText())
        // A missing files map is an invalid argument, not an empty archive.
        assertEquals("INVALID_ARGUMENT", call("createReportArchive", mapOf("fileName" to "r.zip")).error)

        // Tells the Host which file the picker returns. The reply names it screenshot.png rather
        // than the source file's name, and points at a file with the same contents.
        host.handle("pick ${File(host.app.cacheDir, "screen.png").apply { writeText("png") }}")
        val picked = call("pickImage").value as Map<*, *>
        assertEquals("screenshot.png", picked["name"])
        assertEquals("png", File(picked["path"] as String).readText())
    }

    @Test
    fun exitCrashesAreReportedUntilAcknowledged() {
        // The two exits differ only in reason. Only the native crash is reported, so the
        // low-memory exit is filtered out.
        host.handle("exit ${ApplicationExitInfo.REASON_CRASH_NATIVE} 100 crash at 10.1.2.3")
        host.handle("exit ${ApplicationExitInfo.REASON_LOW_MEMORY} 100 crash at 10.1.2.3")
        val crashes = call("getHistoricalExitCrashes").value as List<*>
        val crash = crashes.single() as Map<*, *>
        assertEquals("ANDROID_NATIVE_CRASH", crash["code"])
        // IP-like text in the message is masked before it is reported.
        assertEquals("crash at [IP]", crash["message"])
        // Acknowledging up to the reported timestamp hides the crash from later reads. A non-map
        // argument is refused with false.
        assertEquals(true, call("acknowledgeHistoricalExitCrashes", mapOf("maxTimestamp" to crash["timestamp"])).value)
        assertEquals(emptyList<Any>(), call("getHistoricalExitCrashes").value)
        assertEquals(false, call("acknowledgeHistoricalExitCrashes", "soon").value)
    }

    companion object {
        const val VPN = VpnPlatformBridge.METHOD_CHANNEL_NAME
    }
}
