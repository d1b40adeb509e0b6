/*
 * Decides after an app update whether to bring the VPN tunnel back and, if so, starts the VPN
 * service. onReceive gathers its inputs: the auto-connect preference, the stored desired state,
 * the process exit history (only when no desired state is stored), VPN preparation and the cached
 * profile. It then passes them to the Context-free companion functions, which make the decision.
 * The pending-update-restore flag in prefs is set when a restore is attempted and cleared
 * otherwise, so it always reflects the latest update.
 */
package dev.dortafen.dortafen_client.vpn

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import dev.dortafen.dortafen_client.storage.ProfileCacheBridge
import org.json.JSONObject

/**
 * Restores the VPN after an app update, gated by the persisted desired tunnel
 * state in [TunnelStateStorage], the auto-connect setting, VPN permission and
 * a usable subscription in the profile cache.
 */
class PackageReplacedReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "PackageReplacedReceiver"

        /**
         * Ten minutes (600,000 ms); an exit record older than this is not taken as evidence that
         * the tunnel was up.
         */
        const val LEGACY_EXIT_MAX_AGE_MS = 10 * 60 * 1000L

        /** Restore when the tunnel was connected or auto-connect is enabled. */
        fun shouldRestore(wasConnected: Boolean, autoConnect: Boolean): Boolean {
            return wasConnected || autoConnect
        }

        /**
         * True only when both values are known, the exit age is in 0..600,000 ms inclusive, and
         * the process was a foreground service. For example, an exit 300,000 ms ago with
         * IMPORTANCE_FOREGROUND_SERVICE gives true. An exit 11 minutes ago gives false, and so
         * does a negative age from a timestamp later than nowMs.
         */
        fun legacyTunnelWasUp(
            importance: Int?,
            timestampMs: Long?,
            nowMs: Long,
        ): Boolean {
            if (importance == null || timestampMs == null) return false
            val age = nowMs - timestampMs
            if (age !in 0..LEGACY_EXIT_MAX_AGE_MS) return false
            return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        }

        /**
         * A stored desired state always wins over the exit history, which is consulted only when
         * desiredState is null. For example, desiredState=false with autoConnect=true, permission
         * and a subscription gives true. desiredState=false with autoConnect=false gives false
         * even if the exit history shows the tunnel was up. Permission and subscription can only
         * veto a restore, never cause one.
         */
        fun evaluateRestoreAction(
            desiredState: Boolean?,
            autoConnect: Boolean,
            legacyImportance: Int?,
            legacyTimestampMs: Long?,
            nowMs: Long,
            isVpnPrepared: Boolean,
            hasSubscription: Boolean,
        ): Boolean {
            val storedDesired = desiredState != null
            val wasConnected = if (storedDesired) {
                desiredState == true
            } else {
                legacyTunnelWasUp(
                    importance = legacyImportance,
                    timestampMs = legacyTimestampMs,
                    nowMs = nowMs,
                )
            }

            return if (shouldRestore(wasConnected = wasConnected, autoConnect = autoConnect)) {
                isVpnPrepared && hasSubscription
            } else {
                false
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        val prefs = TunnelStateStorage.getPrefs(context)
        // Missing key reads as false, so auto-connect must be explicitly enabled.
        val autoConnect = prefs.getBoolean(DortaFenVpnService.KEY_AUTO_CONNECT, false)
        val storedDesired = TunnelStateStorage.hasDesiredState(prefs)
        val desired = if (storedDesired) TunnelStateStorage.getDesiredState(prefs) else null
        val now = System.currentTimeMillis()
        // Exit history is queried only when no desired state was stored, matching
        // evaluateRestoreAction, which ignores the legacy values otherwise.
        val legacyExit = if (desired == null) getLegacyExitInfo(context) else null
        // Preparation and subscription are computed even when the decision will not need them, so
        // the log line below always shows them.
        val isVpnPrepared = DortaFenVpnService.isPrepared(context)
        val hasSubscription = hasValidSubscription(context)
        val shouldRestore = evaluateRestoreAction(
            desiredState = desired,
            autoConnect = autoConnect,
            legacyImportance = legacyExit?.first,
            legacyTimestampMs = legacyExit?.second,
            nowMs = now,
            isVpnPrepared = isVpnPrepared,
            hasSubscription = hasSubscription,
        )

        Log.i(
            TAG,
            "ACTION_MY_PACKAGE_REPLACED: desiredState=$desired, autoConnect=$autoConnect, " +
                "isPrepared=$isVpnPrepared, hasSubscription=$hasSubscription -> restore=$shouldRestore"
        )

        if (!shouldRestore) {
            Log.i(TAG, "Tunnel should not be restored after package replacement")
            // Clear any stale pending-restore flag.
            TunnelStateStorage.setPendingUpdateRestore(prefs, false)
            return
        }

        // Written before the start attempt, so the flag persists even if starting the service
        // throws below.
        TunnelStateStorage.setPendingUpdateRestore(prefs, true)
        Log.i(TAG, "Restoring DortaFenVpnService tunnel after package replacement")

        // Starting the service is best-effort: a failure is only logged, the
        // Activity restores the tunnel if the app is in the foreground.
        try {
            val serviceIntent = Intent(context, DortaFenVpnService::class.java).apply {
                action = DortaFenVpnService.ACTION_START
            }
            // From API 26, startForegroundService is used; it obliges the started service to
            // promote itself to the foreground shortly afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to start DortaFenVpnService on package replacement " +
                "(will be restored by Activity if foreground)", e)
        }
    }

    /**
     * The profile counts as usable if any one of these holds: a non-blank url, a non-empty
     * cleanXrayConfig object, or a non-empty nodes array. A cache read failure, a blank cache or
     * malformed JSON all yield false rather than throwing.
     */
    fun hasValidSubscription(context: Context): Boolean {
        val profileJson = try {
            ProfileCacheBridge.read(context)
        } catch (e: Exception) {
            Log.d(TAG, "Profile cache unavailable: ${e.message}")
            null
        }
        if (profileJson.isNullOrBlank()) {
            Log.i(TAG, "No profile in cache (user logged out or no subscription)")
            return false
        }
        return try {
            val root = JSONObject(profileJson)
            val url = root.optString("url")
            val xray = root.optJSONObject("cleanXrayConfig")
            val nodes = root.optJSONArray("nodes")
            (url.isNotBlank() || (xray != null && xray.length() > 0)) ||
                (nodes != null && nodes.length() > 0)
        } catch (e: Exception) {
            Log.w(TAG, "Error parsing profile cache: ${e.message}")
            false
        }
    }

    /**
     * Infers whether the tunnel was up before the update from the last recorded
     * exit of the app's main process.
     */
    fun legacyWasConnected(context: Context): Boolean {
        val legacyExit = getLegacyExitInfo(context) ?: return false
        val now = System.currentTimeMillis()
        val wasConnected = legacyTunnelWasUp(
            importance = legacyExit.first,
            timestampMs = legacyExit.second,
            nowMs = now,
        )
        Log.i(TAG, "Legacy update state: importance=${legacyExit.first} ageMs=${now - legacyExit.second} -> wasConnected=$wasConnected")
        return wasConnected
    }

    private fun getLegacyExitInfo(context: Context): Pair<Int, Long>? {
        // Process exit history (getHistoricalProcessExitReasons) exists only from API 30, so older
        // devices have no legacy signal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Log.i(TAG, "Legacy update state: API ${Build.VERSION.SDK_INT} has no exit history")
            return null
        }
        return try {
            val am = context.getSystemService(ActivityManager::class.java) ?: return null
            // pid 0 requests records for all of the package's processes, capped at 5. The records
            // come newest first, and the main process is the one whose name equals the package
            // name, so firstOrNull picks its most recent exit.
            val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, 5)
            val ours = exits.firstOrNull { it.processName == context.packageName }
            ours?.let { Pair(it.importance, it.timestamp) }
        } catch (e: Exception) {
            Log.w(TAG, "Legacy update state unavailable: ${e.message}")
            null
        }
    }
}
