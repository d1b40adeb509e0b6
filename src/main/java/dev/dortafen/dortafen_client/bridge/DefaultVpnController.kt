/*
 * Acts as the bridge between callers and DortaFenVpnService. Start, stop and retry requests go to
 * the service as intents, while status comes back as ACTION_VPN_STATE_CHANGED broadcasts that
 * stateReceiver passes to updateState. updateState overwrites the cached state, message, lockdown,
 * strict flag and connection time, then sends one VpnEvent to every registered listener. Most
 * getters check a running service instance before falling back to the cached fields. startVpn
 * registers the receiver itself, so broadcasts are only seen after the first start or an explicit
 * registerReceiver call.
 */
package dev.dortafen.dortafen_client.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.util.Log
import dev.dortafen.dortafen_client.vpn.DortaFenVpnService
import dev.dortafen.dortafen_client.vpn.TunnelStateStorage
import dev.dortafen.dortafen_client.vpn.VpnTunnelConfig
import java.util.concurrent.CopyOnWriteArrayList

object DefaultVpnController : VpnController {

    private const val TAG = "DefaultVpnController"

    /**
     * stateReceiver reads the state broadcast back under ACTION_VPN_STATE_CHANGED and the EXTRA_*
     * keys below, so these strings must match on both sides.
     */
    const val ACTION_START_VPN = "dev.dortafen.dortafen_client.action.START_VPN"
    const val ACTION_STOP_VPN = "dev.dortafen.dortafen_client.action.STOP_VPN"
    const val ACTION_RETRY_VPN = "dev.dortafen.dortafen_client.action.RETRY_VPN"
    const val ACTION_VPN_STATE_CHANGED = "dev.dortafen.dortafen_client.action.VPN_STATE_CHANGED"
    const val EXTRA_SUBSCRIPTION_URL = "dev.dortafen.dortafen_client.extra.SUBSCRIPTION_URL"
    const val EXTRA_SELECTED_NODE_ID = "dev.dortafen.dortafen_client.extra.SELECTED_NODE_ID"
    const val EXTRA_CORE_CONFIG_JSON = "dev.dortafen.dortafen_client.extra.CORE_CONFIG_JSON"
    const val EXTRA_DISALLOWED_APPLICATIONS = "dev.dortafen.dortafen_client.extra.DISALLOWED_APPLICATIONS"
    const val EXTRA_VPN_STATE = "dev.dortafen.dortafen_client.extra.VPN_STATE"
    const val EXTRA_ERROR_MESSAGE = "dev.dortafen.dortafen_client.extra.ERROR_MESSAGE"
    const val EXTRA_IS_LOCKDOWN = "dev.dortafen.dortafen_client.extra.IS_LOCKDOWN"
    const val EXTRA_STRICT_MODE = "dev.dortafen.dortafen_client.extra.STRICT_MODE"

    /**
     * Carries epoch millis; stateReceiver treats 0 or a negative value as not connected, so a
     * missing or 0L extra becomes null.
     */
    const val EXTRA_CONNECTED_SINCE = "dev.dortafen.dortafen_client.extra.CONNECTED_SINCE"

    @Volatile
    private var currentState: VpnState = VpnState.IDLE

    @Volatile
    private var lastMessage: String? = null

    @Volatile
    private var isLockdown: Boolean = false

    @Volatile
    private var strictMode: Boolean = false

    @Volatile
    private var connectedSince: Long? = null

    /**
     * CopyOnWriteArrayList lets updateState iterate while listeners are added or removed on
     * another thread. Removal uses equality of the lambda, so callers must pass the same instance
     * they added.
     */
    private val listeners = CopyOnWriteArrayList<(VpnEvent) -> Unit>()
    /**
     * This flag keeps the single stateReceiver from being registered twice.
     */
    private var isReceiverRegistered: Boolean = false

    /**
     * Registers on the application context so the receiver is not tied to the context passed in.
     * From API 33 a dynamic receiver must state whether it is exported, and RECEIVER_NOT_EXPORTED
     * keeps it to broadcasts from this app.
     */
    fun registerReceiver(context: Context) {
        if (!isReceiverRegistered) {
            val filter = IntentFilter(ACTION_VPN_STATE_CHANGED)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.applicationContext.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.applicationContext.registerReceiver(stateReceiver, filter)
            }
            isReceiverRegistered = true
        }
    }

    /**
     * A failed unregister is only logged and the flag is still cleared, so a later
     * registerReceiver will register again.
     */
    fun unregisterReceiver(context: Context) {
        if (isReceiverRegistered) {
            try {
                context.applicationContext.unregisterReceiver(stateReceiver)
            } catch (e: Exception) {
                Log.w(TAG, "Error unregistering receiver", e)
            }
            isReceiverRegistered = false
        }
    }

    /**
     * Every extra missing from the broadcast falls back to false or null, so each broadcast
     * replaces all cached fields, not just the ones it carries.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action != ACTION_VPN_STATE_CHANGED) return

            val stateStr = intent.getStringExtra(EXTRA_VPN_STATE)
            val errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE)
            val lockdown = intent.getBooleanExtra(EXTRA_IS_LOCKDOWN, false)
            val strict = intent.getBooleanExtra(EXTRA_STRICT_MODE, false)
            val since = intent.getLongExtra(EXTRA_CONNECTED_SINCE, 0L).takeIf { it > 0 }
            val state = VpnState.fromString(stateStr)

            updateState(state, errMsg, lockdown, strict, since)
        }
    }

    override fun startVpn(context: Context, subscriptionUrl: String, selectedNodeId: String, coreConfigJson: String, disallowedApplications: List<String>): Boolean {
        Log.i(TAG, "startVpn called for node: $selectedNodeId, disallowedCount: ${disallowedApplications.size}")
        // The desired state is recorded before anything can fail, so it stays true even when
        // dispatch throws below.
        TunnelStateStorage.setDesiredState(context, true)
        registerReceiver(context)
        // Listeners see CONNECTING at once, before the service reports anything; later broadcasts
        // overwrite it.
        updateState(VpnState.CONNECTING)

        return try {
            // A non-blank config is also written to a file in noBackupFilesDir. A failed write is
            // only logged and the start still goes ahead.
            if (coreConfigJson.isNotBlank()) {
                try {
                    java.io.File(context.noBackupFilesDir, "pending_core_config.json").writeText(coreConfigJson)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not write pending_core_config.json: ${e.message}")
                }
            }

            val intent = Intent(context, DortaFenVpnService::class.java).apply {
                action = ACTION_START_VPN
                putExtra(EXTRA_SUBSCRIPTION_URL, subscriptionUrl)
                putExtra(EXTRA_SELECTED_NODE_ID, selectedNodeId)
                // Configs of 32768 characters or more are left out of the intent; a
                // 40000-character config, for example, is handed over only through
                // pending_core_config.json.
                if (coreConfigJson.length < 32768) {
                    putExtra(EXTRA_CORE_CONFIG_JSON, coreConfigJson)
                }
                // The exclusion list is sent twice: once as a string list and once inside a
                // VpnTunnelConfig under the service's own extra key. An empty list sends neither.
                if (disallowedApplications.isNotEmpty()) {
                    putStringArrayListExtra(EXTRA_DISALLOWED_APPLICATIONS, ArrayList(disallowedApplications))
                    putExtra(DortaFenVpnService.EXTRA_CONFIG, VpnTunnelConfig(disallowedApplications = disallowedApplications))
                }
            }
            // From API 26 a service started this way must call startForeground shortly after
            // starting.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to dispatch start VPN intent", e)
            updateState(VpnState.ERROR, e.message)
            false
        }
    }

    /**
     * Unlike startVpn, this publishes DISCONNECTING before clearing the desired state. The stop
     * intent uses plain startService on every API level.
     */
    override fun stopVpn(context: Context): Boolean {
        Log.i(TAG, "stopVpn called")
        updateState(VpnState.DISCONNECTING)
        TunnelStateStorage.setDesiredState(context, false)
        return try {
            val intent = Intent(context, DortaFenVpnService::class.java).apply {
                action = ACTION_STOP_VPN
            }
            context.startService(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to dispatch stop VPN intent", e)
            updateState(VpnState.ERROR, e.message)
            false
        }
    }

    /**
     * Consults the running service only when the cached state is IDLE, for example after
     * resetState or before any broadcast. A service state of IDLE falls back to the cached value,
     * and any non-IDLE cached state is returned as is.
     */
    override fun getVpnStatus(): VpnState {
        if (DortaFenVpnService.currentInstance != null && currentState == VpnState.IDLE) {
            val serviceStatus = when (DortaFenVpnService.currentState) {
                dev.dortafen.dortafen_client.vpn.VpnState.IDLE -> VpnState.IDLE
                dev.dortafen.dortafen_client.vpn.VpnState.CONNECTING -> VpnState.CONNECTING
                dev.dortafen.dortafen_client.vpn.VpnState.RECONNECTING -> VpnState.RECONNECTING
                dev.dortafen.dortafen_client.vpn.VpnState.CONNECTED -> VpnState.CONNECTED
                dev.dortafen.dortafen_client.vpn.VpnState.DEGRADED -> VpnState.DEGRADED
                dev.dortafen.dortafen_client.vpn.VpnState.DISCONNECTING -> VpnState.DISCONNECTING
                dev.dortafen.dortafen_client.vpn.VpnState.ERROR -> VpnState.ERROR
            }
            if (serviceStatus != VpnState.IDLE) {
                return serviceStatus
            }
        }
        return currentState
    }

    /**
     * A live instance's positive connectedSince wins; otherwise this returns the value from the
     * last event, which is null unless a broadcast carried a positive time.
     */
    override fun getConnectedSince(): Long? {
        if (DortaFenVpnService.currentInstance != null) {
            val instanceSince = DortaFenVpnService.connectedSince?.takeIf { it > 0L }
            if (instanceSince != null) return instanceSince
        }
        return connectedSince
    }

    /**
     * Adds the cached message and flags to the interface's snapshot. Here isLockdown is the cached
     * value, not the live one that isLockdownEnabled reads.
     */
    override fun getCurrentEvent(): VpnEvent {
        val status = getVpnStatus()
        val since = getConnectedSince()
        return VpnEvent(status, lastMessage, isLockdown = isLockdown, strictMode = strictMode, connectedSince = since)
    }

    /**
     * VpnService.prepare returns null once the user has consented, otherwise an intent the caller
     * must launch to ask. An exception yields neither a grant nor an intent.
     */
    override fun prepareVpn(context: Context): VpnPrepareResult {
        return try {
            val intent = VpnService.prepare(context)
            if (intent == null) {
                // Permission already granted
                VpnPrepareResult(true, null)
            } else {
                VpnPrepareResult(false, intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error querying VpnService.prepare", e)
            VpnPrepareResult(false, null)
        }
    }

    /**
     * Parameters left at their defaults reset the cached flags, so updateState(CONNECTING) from
     * startVpn clears a previous connection time and the lockdown and strict flags. Listeners run
     * synchronously on the caller's thread, and one that throws is logged without stopping the
     * rest.
     */
    fun updateState(state: VpnState, message: String? = null, isLockdown: Boolean = false, strictMode: Boolean = false, connectedSince: Long? = null) {
        currentState = state
        lastMessage = message
        this.isLockdown = isLockdown
        this.strictMode = strictMode
        this.connectedSince = connectedSince
        val event = VpnEvent(state, message, isLockdown = isLockdown, strictMode = strictMode, connectedSince = connectedSince)
        listeners.forEach { listener ->
            try {
                listener(event)
            } catch (e: Exception) {
                Log.w(TAG, "Error in listener callback", e)
            }
        }
    }

    /**
     * Only sends the intent; neither the cached state nor the desired state changes here, so
     * status arrives through later broadcasts.
     */
    override fun retryVpn(context: Context): Boolean {
        Log.i(TAG, "retryVpn called")
        try {
            val intent = Intent(context, DortaFenVpnService::class.java).apply {
                action = DortaFenVpnService.ACTION_RETRY
            }
            context.startService(intent)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to dispatch retry VPN intent", e)
            return false
        }
    }

    override fun isLockdownEnabled(context: Context): Boolean {
        // Prefer live instance state; fall back to last known event value
        return DortaFenVpnService.currentInstance?.isLockdown() ?: isLockdown
    }

    /**
     * Updates the cached flag and forwards it to a live instance if one exists; the stored
     * preference is what getStrictMode returns when no service is running.
     */
    override fun setStrictMode(context: Context, enabled: Boolean) {
        strictMode = enabled
        val instance = DortaFenVpnService.currentInstance
        if (instance != null) {
            instance.setStrictMode(enabled)
        }
        // Always persist, whether or not the service is running.
        context.getSharedPreferences(DortaFenVpnService.PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(DortaFenVpnService.KEY_STRICT_MODE, enabled)
            .apply()
    }

    /**
     * A running instance is authoritative; otherwise the stored value is used, defaulting to
     * false.
     */
    override fun getStrictMode(context: Context): Boolean {
        val instance = DortaFenVpnService.currentInstance
        if (instance != null) {
            return instance.getStrictMode()
        }
        return context.getSharedPreferences(DortaFenVpnService.PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(DortaFenVpnService.KEY_STRICT_MODE, false)
    }

    /**
     * Only persisted; no running instance is told.
     */
    override fun setAutoConnect(context: Context, enabled: Boolean) {
        context.getSharedPreferences(DortaFenVpnService.PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(DortaFenVpnService.KEY_AUTO_CONNECT, enabled)
            .apply()
    }

    override fun getAutoConnect(context: Context): Boolean {
        return context.getSharedPreferences(DortaFenVpnService.PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(DortaFenVpnService.KEY_AUTO_CONNECT, false)
    }

    /**
     * Clears state, time and message without notifying listeners, and leaves the lockdown and
     * strict flags as they were.
     */
    fun resetState() {
        currentState = VpnState.IDLE
        connectedSince = null
        lastMessage = null
    }

    override fun addStateListener(listener: (VpnEvent) -> Unit) {
        listeners.add(listener)
    }

    override fun removeStateListener(listener: (VpnEvent) -> Unit) {
        listeners.remove(listener)
    }
}
