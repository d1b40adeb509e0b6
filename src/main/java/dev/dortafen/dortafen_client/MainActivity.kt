/*
 * Hosts the Flutter UI and wires three native channels: the VPN bridge, the profile cache bridge
 * and an APK installer channel. The installer channel checks update files on one background thread
 * and replies on the UI thread. Installing and verifying both limit the file to the private update
 * cache, then let ApkInstallPolicy compare package name and signers. On every resume the activity
 * acts on pending intent actions and may restart the VPN tunnel from stored state, asking for VPN
 * permission when needed. onActivityResult handles the install-settings return and the restore
 * permission prompt itself, and passes every other request code to the VPN bridge.
 */
package dev.dortafen.dortafen_client

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import dev.dortafen.dortafen_client.bridge.VpnPlatformBridge
import dev.dortafen.dortafen_client.storage.ProfileCacheBridge
import dev.dortafen.dortafen_client.vpn.PackageReplacedReceiver
import dev.dortafen.dortafen_client.vpn.DortaFenVpnService
import dev.dortafen.dortafen_client.vpn.TunnelStateStorage
import dev.dortafen.dortafen_client.vpn.VpnState

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Answered in onActivityResult, which re-reads the install permission and replies through
         * the stored installPermissionResult.
         */
        private const val REQUEST_CODE_INSTALL_PERMISSION = 10027
        /**
         * These codes must stay distinct from the bridge's 10024 (the PREPARE_VPN prompt) and
         * 10025 (pickImage), which are passed on to the bridge.
         */
        private const val REQUEST_CODE_RESTORE_VPN_PREPARE = 10026
    }

    /**
     * Set in configureFlutterEngine and used only through safe calls; while it is null,
     * onActivityResult falls back to super.
     */
    private var vpnBridge: VpnPlatformBridge? = null
    /**
     * A single thread, so APK checks run one at a time off the UI thread; it is shut down in
     * onDestroy.
     */
    private val bgExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Pending reply for openInstallPermissionSettings, held while the settings screen is open and
     * cleared once answered or when the launch fails.
     */
    private var installPermissionResult: MethodChannel.Result? = null
    /**
     * Limits resume restores to one per activity instance unless the pending update restore flag
     * is set again.
     */
    private var hasAttemptedResumeRestore = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        vpnBridge = VpnPlatformBridge.registerWith(this, flutterEngine)
        ProfileCacheBridge.registerWith(this, flutterEngine.dartExecutor.binaryMessenger)
        registerApkInstaller(flutterEngine)
    }

    private fun registerApkInstaller(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "dev.dortafen/apk_installer",
        )
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getSupportedAbis" -> {
                    // Converted to a List so it can cross the channel; Build.SUPPORTED_ABIS lists
                    // ABIs in the device's order of preference.
                    result.success(Build.SUPPORTED_ABIS.toList())
                }
                "installApk" -> {
                    val path = call.argument<String>("filePath")
                    // Rejected on the calling thread, so a blank or missing path never reaches the
                    // executor.
                    if (path.isNullOrBlank()) {
                        result.error("INVALID_PATH", "filePath is required", null)
                        return@setMethodCallHandler
                    }
                    // Must match a FileProvider authority registered for this package, otherwise
                    // getUriForFile throws and the call fails with INSTALL_FAILED.
                    val authority = "$packageName.fileprovider"
                    bgExecutor.execute {
                        try {
                            // Canonicalising resolves '..' and symlinks before the parent check,
                            // so cache/dortafen_apk_cache/../x.apk becomes cache/x.apk and is
                            // rejected.
                            val file = File(path).canonicalFile
                            val updateCacheDir = File(cacheDir, "dortafen_apk_cache").canonicalFile
                            // The file must sit directly in the cache folder, not in a subfolder,
                            // be an existing regular file and end in .apk.
                            if (file.parentFile != updateCacheDir || !file.isFile || file.extension != "apk") {
                                throw IllegalArgumentException("APK must be in the private update cache")
                            }
                            @Suppress("DEPRECATION")
                            val flags = PackageManager.GET_SIGNATURES
                            // Reads the archive's package name and signers without installing it;
                            // an archive that can't be parsed gives null, hence a null package and
                            // an empty signer set, which the policy rejects.
                            val archivePackage = packageManager.getPackageArchiveInfo(file.path, flags)
                            // The running app's own signers are the reference the archive must
                            // match.
                            val installedPackage = packageManager.getPackageInfo(packageName, flags)
                            @Suppress("DEPRECATION")
                            fun signatures(info: android.content.pm.PackageInfo?): Set<String> =
                                info?.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
                            // require throws IllegalArgumentException with this message, so a
                            // mismatch reaches Dart as INSTALL_FAILED through the outer catch.
                            require(
                                ApkInstallPolicy.accepts(
                                    packageName,
                                    archivePackage?.packageName,
                                    signatures(installedPackage),
                                    signatures(archivePackage),
                                ),
                            ) { "APK package or signing identity does not match" }
                            // The content URI plus the read grant lets the system installer open a
                            // file kept in private cache storage.
                            val uri = FileProvider.getUriForFile(this, authority, file)
                            val intent = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(uri, "application/vnd.android.package-archive")
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            // The activity launch and the channel reply both happen on the main
                            // thread; true only means the installer was started, not that the
                            // install finished.
                            runOnUiThread {
                                try {
                                    startActivity(intent)
                                    result.success(true)
                                } catch (e: Exception) {
                                    result.error("INSTALL_FAILED", e.message, null)
                                }
                            }
                        } catch (e: Exception) {
                            // Any failure above, including the cache-folder rule, becomes
                            // INSTALL_FAILED carrying the exception message.
                            runOnUiThread {
                                result.error("INSTALL_FAILED", e.message, null)
                            }
                        }
                    }
                }
                "canRequestPackageInstalls" -> {
                    // Before API 26 there is no per-app unknown-sources permission, so true is
                    // reported.
                    val canRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        packageManager.canRequestPackageInstalls()
                    } else {
                        true
                    }
                    result.success(canRequest)
                }
                "openInstallPermissionSettings" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Kept until onActivityResult, so the reply can carry the permission state
                        // after the user leaves the settings screen.
                        installPermissionResult = result
                        try {
                            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                                data = Uri.parse("package:$packageName")
                            }
                            @Suppress("DEPRECATION")
                            startActivityForResult(intent, REQUEST_CODE_INSTALL_PERMISSION)
                        } catch (e: Exception) {
                            installPermissionResult = null
                            result.error("SETTINGS_FAILED", e.message, null)
                        }
                    } else {
                        result.success(true)
                    }
                }
                "verifyApkSignature" -> {
                    // Runs the same cache-folder and policy checks as installApk but returns the
                    // verdict instead of launching the installer.
                    val path = call.argument<String>("filePath")
                    if (path.isNullOrBlank()) {
                        result.error("INVALID_PATH", "filePath is required", null)
                        return@setMethodCallHandler
                    }
                    bgExecutor.execute {
                        try {
                            val file = File(path).canonicalFile
                            val updateCacheDir = File(cacheDir, "dortafen_apk_cache").canonicalFile
                            if (file.parentFile != updateCacheDir || !file.isFile || file.extension != "apk") {
                                throw IllegalArgumentException("APK must be in the private update cache")
                            }
                            @Suppress("DEPRECATION")
                            val flags = PackageManager.GET_SIGNATURES
                            val archivePackage = packageManager.getPackageArchiveInfo(file.path, flags)
                            val installedPackage = packageManager.getPackageInfo(packageName, flags)
                            @Suppress("DEPRECATION")
                            fun signatures(info: android.content.pm.PackageInfo?): Set<String> =
                                info?.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
                            // A mismatch returns false rather than an error; only exceptions, such
                            // as a breach of the cache-folder rule, become VERIFY_FAILED.
                            val verified = ApkInstallPolicy.accepts(
                                packageName,
                                archivePackage?.packageName,
                                signatures(installedPackage),
                                signatures(archivePackage),
                            )
                            runOnUiThread {
                                result.success(verified)
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                result.error("VERIFY_FAILED", e.message, null)
                            }
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Intent handling runs before the restore check on every resume, including the first one
        // after creation.
        handleIntent(intent)
        checkAndRestoreTunnelOnResume()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the handleIntent(intent) call in the following onResume see this new
        // intent rather than the launching one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        
        // Handle VPN permission action
        if (intent.action == "dev.dortafen.dortafen_client.action.PREPARE_VPN") {
            // Clearing the action stops the next onResume from preparing the VPN again for the
            // same intent.
            intent.action = null
            val vpnIntent = VpnService.prepare(this)
            // A null from prepare means permission is already granted, so no prompt is shown; the
            // prompt's result goes to the bridge through onActivityResult.
            if (vpnIntent != null) {
                @Suppress("DEPRECATION")
                startActivityForResult(vpnIntent, VpnPlatformBridge.REQUEST_CODE_PREPARE_VPN)
            }
        }
        
        // Handle deep links (dortafen://)
        val uri = intent.data
        // A null uri or scheme compares false here, so only dortafen links pass, in any letter
        // case.
        if (uri?.scheme.equals("dortafen", ignoreCase = true)) {
            // Cleared for the same reason as the action: otherwise a later resume would deliver
            // the link again.
            intent.data = null
            vpnBridge?.handleDeepLink(uri.toString())
        }
    }

    /**
     * Restore the tunnel when the app is foregrounded after an install/update.
     */
    private fun checkAndRestoreTunnelOnResume() {
        val prefs = TunnelStateStorage.getPrefs(this)
        val isPendingRestore = TunnelStateStorage.isPendingUpdateRestore(prefs)
        
        // If a resume restore was already attempted by this activity and no update restore is pending, skip.
        if (hasAttemptedResumeRestore && !isPendingRestore) return

        // The early exits below clear the pending flag but leave hasAttemptedResumeRestore false,
        // so these checks run again on the next resume.
        if (!TunnelStateStorage.shouldRestore(prefs)) {
            // Nothing to restore
            TunnelStateStorage.setPendingUpdateRestore(prefs, false)
            return
        }
        
        // Check if service is already running & tunnel is active
        val currentInstance = DortaFenVpnService.currentInstance
        val currentState = DortaFenVpnService.currentState
        // A tunnel that is up or coming up counts as already restored; any other state, or no
        // running instance, falls through to a restart.
        if (currentInstance != null && 
            (currentState == VpnState.CONNECTED || 
             currentState == VpnState.CONNECTING || 
             currentState == VpnState.RECONNECTING)) {
            TunnelStateStorage.setPendingUpdateRestore(prefs, false)
            return
        }

        // Validate subscription before any VPN permission UI
        val receiver = PackageReplacedReceiver()
        // A new receiver instance is created only to call its subscription check.
        if (!receiver.hasValidSubscription(this)) {
            Log.d(TAG, "Cannot restore tunnel on resume: no valid subscription")
            TunnelStateStorage.setPendingUpdateRestore(prefs, false)
            return
        }
        
        // Check if VPN permission is still granted.
        // If not, prompt the user directly.
        val prepareIntent = VpnService.prepare(this)
        // hasAttemptedResumeRestore stays false on this path; onActivityResult sets it and clears
        // the pending flag when the prompt returns, which Android delivers before the next
        // onResume.
        if (prepareIntent != null) {
            // Permission not granted: prompt the user.
            try {
                Log.i(TAG, "VPN permission prompt required on resume restore, requesting user confirmation")
                @Suppress("DEPRECATION")
                startActivityForResult(prepareIntent, REQUEST_CODE_RESTORE_VPN_PREPARE)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start VpnService.prepare intent on resume", e)
            }
        } else {
            hasAttemptedResumeRestore = true
            // Permission already granted and good to go
            TunnelStateStorage.setPendingUpdateRestore(prefs, false)
            startVpnServiceDirectly()
        }
    }

    /**
     * Direct service start.
     */
    private fun startVpnServiceDirectly() {
        Log.i(TAG, "Restoring DortaFenVpnService tunnel from MainActivity foreground lifecycle")
        val intent = Intent(this, DortaFenVpnService::class.java).apply {
            action = DortaFenVpnService.ACTION_START
        }
        try {
            // From API 26 the start must go through startForegroundService, and the service must
            // then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to start DortaFenVpnService from MainActivity", t)
        }
    }

    override fun onDestroy() {
        // Drops any reply still waiting on the settings screen.
        installPermissionResult = null
        hasAttemptedResumeRestore = false
        // shutdown lets already queued APK checks finish but accepts no new ones.
        bgExecutor.shutdown()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The permission is re-read here and resultCode is ignored.
        if (requestCode == REQUEST_CODE_INSTALL_PERMISSION) {
            val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                packageManager.canRequestPackageInstalls()
            } else {
                true
            }
            installPermissionResult?.success(canInstall)
            installPermissionResult = null
            return
        }
        
        if (requestCode == REQUEST_CODE_RESTORE_VPN_PREPARE) {
            // Clear the pending flag/attempted state regardless of user confirmation
            TunnelStateStorage.setPendingUpdateRestore(this, false)
            hasAttemptedResumeRestore = true
            
            if (resultCode == RESULT_OK) {
                // user accepted permission so we can now safely start the service directly!
                startVpnServiceDirectly()
            } else {
                Log.w(TAG, "User declined VPN permission on resume restore")
            }
            return
        }
        
        // Any other code, such as the bridge's 10024 and 10025, goes to the bridge; only codes it
        // reports as unhandled reach super.
        val handled = vpnBridge?.onActivityResult(requestCode, resultCode, data) ?: false
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
