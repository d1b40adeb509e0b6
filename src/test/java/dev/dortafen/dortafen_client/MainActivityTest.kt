/*
 * Drives MainActivity end to end through a new Host for each test. Calls go in on the channels as
 * Dart would, and the assertions read the replies, the recorded events and Dart calls, and the
 * activities the app starts. The cases cover channel registration, the VPN permission prompt,
 * deep-link handoff, and the self-update path with its signature and cache-directory checks. Each
 * Host is closed after its test, so service and controller state do not carry into the next test.
 */
package dev.dortafen.dortafen_client

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.provider.Settings
import dev.dortafen.example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and engine.
     */
    private val host = Host()

    @After
    fun tearDown() = host.close()

    @Test
    fun startRegistersEveryChannel() {
        for (channel in listOf(VPN, INSTALLER, "dev.dortafen/profile_cache")) {
            // An unknown method answering notImplemented shows that a handler is attached; an
            // unregistered channel would leave error null instead.
            assertEquals("notImplemented", host.call(channel, "noSuchMethod").error)
        }
        assertEquals("idle", host.events.single()["state"])
    }

    @Test
    fun vpnPermissionIsAskedFromTheBridgeAndFromThePrepareAction() {
        val prompt = VpnService.prepare(host.app)!!
        host.activity.newIntent(Intent("dev.dortafen.dortafen_client.action.PREPARE_VPN"))
        // Nothing has settled yet, so the prompt is still queued and can be taken here before any
        // result is given.
        assertTrue(shadowOf(host.activity.get()).nextStartedActivityForResult.intent.filterEquals(prompt))

        // Host.call settles, which answers the prompt with RESULT_OK and marks it granted; the
        // second call then needs no prompt.
        assertEquals(true, host.call(VPN, "prepareVpn").value)
        assertEquals(null, VpnService.prepare(host.app))
        assertEquals(true, host.call(VPN, "prepareVpn").value)
    }

    @Test
    fun deepLinksWaitForDartThenGoStraightToIt() {
        host.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("dortafen://open?screen=home")))
        host.settle()
        assertEquals("dortafen://open?screen=home", host.call(VPN, "getInitialLink").value)
        // The initial link is handed out once, and the second read is null.
        assertEquals(null, host.call(VPN, "getInitialLink").value)

        host.activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("DORTAFEN://pay")))
        host.settle()
        // Once Dart has taken the initial link, a later link goes straight to Dart as onDeepLink,
        // with its scheme's case as given.
        assertEquals(listOf("$VPN onDeepLink DORTAFEN://pay"), host.dartCalls)
    }

    @Test
    fun selfUpdateChecksTheApkAndTheInstallPermission() {
        assertTrue((host.call(INSTALLER, "getSupportedAbis").value as List<*>).isNotEmpty())
        assertEquals(false, host.call(INSTALLER, "canRequestPackageInstalls").value)
        assertEquals(true, host.call(INSTALLER, "openInstallPermissionSettings").value)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.app).nextStartedActivity.action)

        // The build signs the linked resources, an APK of this package, with the key of tls.cer and with another.
        val target = File(System.getProperty("javax.net.ssl.trustStore")).parent
        listOf("signer $target/tls.cer", "download $target/update.apk", "download $target/other.apk").forEach(host::handle)
        val cache = File(host.app.cacheDir, "dortafen_apk_cache")
        val signed = mapOf("filePath" to File(cache, "update.apk").path)
        assertEquals(true, host.call(INSTALLER, "verifyApkSignature", signed).value)
        assertEquals(true, host.call(INSTALLER, "installApk", signed).value)
        val installer = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("dev.dortafen.dortafen_client.fileprovider", installer.data!!.authority)
        // A file whose signers differ from the app's answers false, not an error.
        assertEquals(false, host.call(INSTALLER, "verifyApkSignature", mapOf("filePath" to File(cache, "other.apk").path)).value)

        val unsigned = File(cache, "update.apk").apply { writeText("not signed") }
        assertEquals(false, host.call(INSTALLER, "verifyApkSignature", mapOf("filePath" to unsigned.path)).value)
        // Verification only answers false, but installApk reports the refusal as INSTALL_FAILED;
        // an empty path fails earlier with INVALID_PATH.
        assertEquals("INSTALL_FAILED", host.call(INSTALLER, "installApk", mapOf("filePath" to unsigned.path)).error)
        assertEquals("INVALID_PATH", host.call(INSTALLER, "installApk", mapOf("filePath" to "")).error)
    }

    @Test
    fun apkOutsideTheUpdateCacheOrNotAnApkIsRefused() {
        val cache = File(host.app.cacheDir, "dortafen_apk_cache").apply { mkdirs() }
        val refused = listOf(
            File(host.app.cacheDir, "update.apk"),
            File(cache, "update.zip"),
            File(File(cache, "nested").apply { mkdirs() }, "update.apk"),
            File(cache, "../update.apk"),
            File(cache, "missing.apk"),
        )
        // missing.apk stays absent, and every case, the nonexistent file and the path leading out
        // through .. included, gets the same message.
        refused.filter { it.name != "missing.apk" }.forEach { it.writeText("x") }
        for (file in refused) {
            val reply = host.call(INSTALLER, "verifyApkSignature", mapOf("filePath" to file.path))
            assertEquals(file.path, "APK must be in the private update cache", reply.message)
        }
    }

    companion object {
        const val VPN = "dev.dortafen/vpn_control"
        const val INSTALLER = "dev.dortafen/apk_installer"
    }
}
