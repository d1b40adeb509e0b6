/*
 * Runs the app's Android VPN: it builds a TUN interface, starts the core through Mobile, waits for
 * the core's local SOCKS inbound, bridges the TUN descriptor to it with HevSocks5Tunnel, and
 * proves the selected outbound with a SOCKS CONNECT plus HTTP HEAD before reporting CONNECTED. The
 * companion's start() hands the config over through a file and an Intent, and onStartCommand then
 * queues startVpn on the single-thread lifecycle executor. On that executor, startVpn takes its
 * core config from the Intent extra, the pending file, the cached profile or a subscription fetch
 * over the physical network. Network callbacks, the periodic health check, soft recovery, degraded
 * background retries and bypass-list changes all run on that executor and replay the saved
 * StartRequest. Process-wide state (currentState, currentInstance, connectedSince) changes through
 * updateState, which notifies listeners and DefaultVpnController.
 */
package dev.dortafen.dortafen_client.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import dev.dortafen.core.mobile.Mobile
import dev.dortafen.core.mobile.SocketProtector
import dev.dortafen.dortafen_client.MainActivity
import dev.dortafen.dortafen_client.R
import dev.dortafen.dortafen_client.bridge.DefaultVpnController
import dev.dortafen.dortafen_client.hev.HevSocks5Tunnel
import dev.dortafen.dortafen_client.identity.AndroidHardwareIdProvider
import dev.dortafen.dortafen_client.identity.SubscriptionHeaderConstants
import dev.dortafen.dortafen_client.storage.ProfileCacheBridge
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.Socket
import java.net.URL
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Also acts as the SocketProtectCallback behind the companion's protectSocket and the core's
 * SocketProtector, so sockets opened by the core can be kept off the tunnel.
 */
class DortaFenVpnService : VpnService(), SocketProtectCallback {

    /**
     * Snapshot of a fully resolved start, saved as lastRequest just before the core starts.
     * Network handover, soft recovery, degraded retries and bypass changes replay it. Because json
     * holds the resolved core config, a replay finds a non-blank config and never fetches the
     * subscription again.
     */
    private data class StartRequest(
        val tunnel: VpnTunnelConfig,
        val status: String,
        val url: String,
        val node: String,
        val json: String,
        val startId: Int,
    )

    /**
     * Cached view of one physical network; properties stay null until link properties are known.
     */
    private data class PhysicalNetwork(
        val capabilities: NetworkCapabilities,
        val properties: LinkProperties?,
    )

    /**
     * Raw subscription response. headers keeps only the first value of each named header, and
     * payload is empty when the body could not be read.
     */
    data class SubscriptionFetchResult(
        val responseCode: Int,
        val statusHeader: String?,
        val headers: Map<String, String>,
        val payload: ByteArray,
    )

    /**
     * Initialised in onCreate; networkChanged, chooseNetwork's callers and recordTunnelDiagnostics
     * depend on it.
     */
    private lateinit var connectivity: ConnectivityManager
    /**
     * Insertion-ordered, so when two networks score the same in chooseNetwork, maxByOrNull returns
     * the one recorded first.
     */
    private val physicalNetworks = linkedMapOf<Network, PhysicalNetwork>()
    /**
     * Remembers the last chosen network and path; networkChanged stops early whenever update
     * returns false, so no handover is attempted.
     */
    private val networkChanges = NetworkChangeTracker<Network, PhysicalNetworkPath>()
    /**
     * Set by stop, revoke, destroy and a failed protect, and cleared by a new start. While set,
     * isCurrentRequest rejects all queued and in-flight work.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * startId of the most recent onStartCommand. Work queued for an older id becomes a no-op
     * through isCurrentRequest, failConnection and stopVpn.
     */
    @Volatile private var latestStartId = 0
    /**
     * Reset at the start of every startVpn and filled by processSubscriptionPayload, so only
     * headers fetched during the same call feed the bypass resolution.
     */
    @Volatile private var latestFetchedDisallowedApps: List<String>? = null
    /**
     * Deferred startVpn scheduled when config resolution returned null (no network or a temporary
     * fetch failure).
     */
    private var retry: ScheduledFuture<*>? = null
    private var healthCheckTask: ScheduledFuture<*>? = null
    /**
     * Pending soft-recovery step. While non-null, handleTunnelFailure ignores new failures.
     */
    private var reconnectLoopTask: ScheduledFuture<*>? = null
    /**
     * Pending retry while DEGRADED, spaced by BACKOFF_DELAYS_SEC.
     */
    private var backgroundRetryTask: ScheduledFuture<*>? = null

    /**
     * Every callback goes through networkChanged, which queues the work on the lifecycle executor.
     * After onCreate, physicalNetworks is changed only there.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = networkChanged(network)
        override fun onLost(network: Network) = networkChanged(network, lost = true)
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
            networkChanged(network, capabilities = caps)
        override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) =
            networkChanged(network, properties = props)
    }

    /**
     * Descriptor of the current TUN interface; establishTunnel swaps it and closes the previous
     * one.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * Volatile because bindSocketToUnderlying reads it on whatever thread calls protect, while
     * startVpn and networkChanged write it on the lifecycle thread.
     */
    @Volatile private var underlyingNetwork: Network? = null
    /**
     * Null means there is nothing to restore. Stop, fatal start errors and releaseNetworkTracking
     * clear it.
     */
    private var lastRequest: StartRequest? = null
    private var callbackRegistered = false
    private var packageReceiver: BroadcastReceiver? = null
    /**
     * Set once in onDestroy and never reset; every guard in the class checks it.
     */
    @Volatile private var destroyed = false
    /**
     * When true, bindSocketToUnderlying reports failure without touching the socket, which drives
     * protect's failure path.
     */
    @Volatile private var testProtectFailure = false
    /**
     * Chooses what happens when soft recovery times out: ERROR with the TUN kept, or DEGRADED with
     * the TUN closed.
     */
    @Volatile private var strictMode = false
    /**
     * Wall-clock start of the current soft-recovery window; 0 means no window is open.
     */
    private var reconnectStartedAt = 0L
    /**
     * Number of failed degraded retries, used as the clamped index into BACKOFF_DELAYS_SEC.
     */
    private var degradedAttempts = 0

    /**
     * Incremented by every startVpn; the AppPathDiagnostics predicate compares against it so
     * diagnostics from an older attempt stop.
     */
    @Volatile private var diagnosticAttempt = 0L

    companion object {
        private const val TAG = "DortaFenVpnService"

        /**
         * Actions accepted by onStartCommand alongside DefaultVpnController's equivalents.
         */
        const val ACTION_START = "dev.dortafen.dortafen_client.vpn.START"
        const val ACTION_STOP = "dev.dortafen.dortafen_client.vpn.STOP"
        const val ACTION_RETRY = "dev.dortafen.dortafen_client.vpn.RETRY"
        const val EXTRA_CONFIG = "dev.dortafen.dortafen_client.vpn.CONFIG"
        /**
         * Port of the core's local SOCKS inbound, also passed to Mobile.generateConfig and
         * HevSocks5Tunnel.nativeStart so all three agree.
         */
        private const val SOCKS_PORT = 10808
        /** SOCKS5 greeting: version 5, one method, no authentication. */
        private val SOCKS_GREETING = byteArrayOf(5, 1, 0)
        /** SOCKS5 CONNECT to one.one.one.one:80 by domain name, the host of the HTTP HEAD that follows. */
        private val SOCKS_CONNECT_PROBE = byteArrayOf(5, 1, 0, 3, 15) + "one.one.one.one".toByteArray(Charsets.US_ASCII) + byteArrayOf(0, 80)
        /**
         * Optional extra; when present, onStartCommand persists it through setStrictMode before
         * starting.
         */
        const val EXTRA_STATUS_TEXT = "dev.dortafen.dortafen_client.vpn.STATUS_TEXT"
        const val EXTRA_STRICT_MODE = "dev.dortafen.dortafen_client.vpn.STRICT_MODE"

        /**
         * Preferences file holding KEY_STRICT_MODE, read in onCreate and written by setStrictMode.
         */
        const val PREF_NAME = "dortafen_vpn_prefs"
        const val KEY_STRICT_MODE = "strict_kill_switch"
        const val KEY_WAS_CONNECTED = "was_connected"
        const val KEY_AUTO_CONNECT = "auto_connect"

        /**
         * Channel and id shared by every notification this service posts, so each update replaces
         * the same foreground notification.
         */
        const val NOTIFICATION_CHANNEL_ID = "dortafen_vpn_channel"
        const val NOTIFICATION_CHANNEL_NAME = "DortaFen"
        const val NOTIFICATION_CHANNEL_DESC = "Состояние и управление DortaFen"
        const val NOTIFICATION_ID = 1001

        /**
         * Shown when no usable config or node can be resolved; a device-limit response also ends
         * here, because that path resolves to an empty config.
         */
        const val MSG_NO_PROFILE = "Откройте DortaFen и добавьте подписку"

        /**
         * Length of the RECONNECTING window. Once this much time has passed since
         * reconnectStartedAt, onSoftRecoveryTimeout runs.
         */
        const val SOFT_RECOVERY_TIMEOUT_MS = 58000L
        /**
         * Used as both the initial delay and the fixed delay of the health-check loop.
         */
        const val HEALTH_CHECK_INTERVAL_SEC = 2L

        /**
         * Set in onCreate and cleared in onDestroy. The identity checks against this let a stale
         * instance's queued work detect that it no longer owns the service.
         */
        @Volatile var currentInstance: DortaFenVpnService? = null
            private set
        /**
         * Process-wide and not tied to an instance, so it outlives a destroyed service until the
         * queued teardown reports IDLE.
         */
        @Volatile var currentState: VpnState = VpnState.IDLE
            private set
        /**
         * 0 means not connected. updateState sets it only on the first CONNECTED, and soft
         * recovery resets it after 30 seconds so the chronometer restarts.
         */
        @Volatile var connectedSince: Long = 0L
            internal set
        /**
         * A copy-on-write set lets updateState iterate while other threads register or unregister
         * listeners.
         */
        private val stateListeners = CopyOnWriteArraySet<VpnStateListener>()
        /**
         * Shared by all instances, so one instance's teardown and the next instance's start run
         * strictly one after another on one thread.
         */
        private val lifecycle = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "dortafen-vpn-lifecycle") }

        /**
         * Needs at least two dot-separated segments, each starting with a letter: "com.example"
         * matches, while "example" and "com.1app" do not.
         */
        val PACKAGE_NAME_REGEX = Regex("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")

        /**
         * Checks the trimmed text, so " com.example " passes; callers that use the name trim it
         * themselves.
         */
        fun isValidPackageName(pkg: String): Boolean {
            val trimmed = pkg.trim()
            return trimmed.isNotEmpty() && trimmed.length < 256 && trimmed.matches(PACKAGE_NAME_REGEX)
        }

        /**
         * Replays the current state at once with an empty message, so a new listener need not wait
         * for the next change.
         */
        fun registerStateListener(listener: VpnStateListener) {
            stateListeners.add(listener)
            listener.onStateChanged(currentState, "")
        }

        fun unregisterStateListener(listener: VpnStateListener) {
            stateListeners.remove(listener)
        }

        /**
         * Updates the shared state, then logs, persists the desired state, notifies listeners and
         * syncs DefaultVpnController, in that order. connectedSince is kept on repeated CONNECTED
         * and untouched on CONNECTING and RECONNECTING. It is zeroed on IDLE, DISCONNECTING, ERROR
         * and DEGRADED. For example, CONNECTED at t=100 followed by RECONNECTING and CONNECTED
         * again still reports 100.
         */
        fun updateState(newState: VpnState, message: String? = null) {
            currentState = newState
            if (newState == VpnState.CONNECTED) {
                if (connectedSince == 0L) {
                    connectedSince = System.currentTimeMillis()
                }
            } else if (newState == VpnState.IDLE || newState == VpnState.DISCONNECTING || newState == VpnState.ERROR || newState == VpnState.DEGRADED) {
                connectedSince = 0L
            }

            Log.d(TAG, "VPN state changed: $newState (message: $message)")
            val suffix = if (message.isNullOrEmpty()) "" else " ($message)"
            ServiceLogBuffer.log(TAG, "VPN state: $newState$suffix")

            // Record the desired running state whenever a tunnel is actually up.
            if (newState == VpnState.CONNECTED) {
                // TunnelStateStorage needs a Context, so the write is skipped when no instance is
                // alive.
                currentInstance?.let {
                    TunnelStateStorage.setDesiredState(it, true)
                }
            }

            // A throwing listener is logged and skipped, so the rest and the controller sync still
            // run.
            for (listener in stateListeners) {
                try {
                    listener.onStateChanged(newState, message.orEmpty())
                } catch (e: Exception) {
                    Log.w(TAG, "Error in state listener", e)
                }
            }

            // Sync state with DefaultVpnController
            try {
                // Maps this class's VpnState one-to-one onto the bridge's enum of the same names.
                val mappedState = when (newState) {
                    VpnState.IDLE -> dev.dortafen.dortafen_client.bridge.VpnState.IDLE
                    VpnState.CONNECTING -> dev.dortafen.dortafen_client.bridge.VpnState.CONNECTING
                    VpnState.RECONNECTING -> dev.dortafen.dortafen_client.bridge.VpnState.RECONNECTING
                    VpnState.CONNECTED -> dev.dortafen.dortafen_client.bridge.VpnState.CONNECTED
                    VpnState.DEGRADED -> dev.dortafen.dortafen_client.bridge.VpnState.DEGRADED
                    VpnState.DISCONNECTING -> dev.dortafen.dortafen_client.bridge.VpnState.DISCONNECTING
                    VpnState.ERROR -> dev.dortafen.dortafen_client.bridge.VpnState.ERROR
                }
                val lockdown = currentInstance?.isLockdown() ?: false
                val strict = currentInstance?.getStrictMode() ?: false
                
                // The start time is passed only while connected, or while reconnecting after a
                // real connection; otherwise the controller gets null.
                val since = if (mappedState == dev.dortafen.dortafen_client.bridge.VpnState.CONNECTED || 
                               (mappedState == dev.dortafen.dortafen_client.bridge.VpnState.RECONNECTING && connectedSince > 0)) {
                    connectedSince
                } else null

                DefaultVpnController.updateState(
                    mappedState,
                    message,
                    lockdown,
                    strict,
                    since
                )
            } catch (t: Throwable) {
                // Ignore errors.
            }
        }

        /**
         * Exposes the current TUN descriptor; closeTunInterface clears it only if it still points
         * at this instance's descriptor.
         */
        @Volatile var activeTunFd: ParcelFileDescriptor? = null
            private set
        /**
         * Set in onCreate and cleared in onDestroy only when it still refers to the instance being
         * destroyed.
         */
        @Volatile internal var protectCallback: SocketProtectCallback? = null
            private set
        /**
         * Instance that started the running core. stopCoreAndTunnel does nothing for any other
         * instance, so a dying instance cannot stop a newer instance's core.
         */
        private var coreOwner: DortaFenVpnService? = null

        /**
         * VpnService.prepare returns null once the user has granted VPN consent.
         */
        fun isPrepared(context: Context): Boolean {
            return VpnService.prepare(context) == null
        }

        /**
         * Returns the consent Intent to launch, or null when consent is already granted.
         */
        fun getPrepareIntent(context: Context): Intent? {
            return VpnService.prepare(context)
        }

        /**
         * Returns false when no service is registered to protect sockets.
         */
        fun protectSocket(socketFd: Int): Boolean {
            val cb = protectCallback
            if (cb == null) {
                Log.w(TAG, "protectSocket called but protectCallback is null (VPN service not active)")
                return false
            }
            return cb.protect(socketFd)
        }

        /**
         * Delays in seconds between degraded retries; attempts past the fourth keep using 300. The
         * first value also delays a retry after a temporary subscription failure.
         */
        val BACKOFF_DELAYS_SEC = listOf(30L, 60L, 120L, 300L)

        /**
         * Writes the config file before sending the Intent, so startVpn, which reads and deletes
         * the file, always finds it for this request. A write failure is only logged, and the
         * Intent extra remains the fallback.
         */
        fun start(context: Context, config: VpnTunnelConfig = VpnTunnelConfig(), statusText: String = "", subscriptionUrl: String, selectedNodeId: String, coreConfigJson: String) {
            // The core config is handed over through a no-backup file; small
            // configs are additionally passed as an Intent extra.
            if (coreConfigJson.isNotBlank()) {
                try {
                    File(context.noBackupFilesDir, "pending_core_config.json").writeText(coreConfigJson)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not write pending_core_config.json: ${e.message}")
                }
            }
            val intent = Intent(context, DortaFenVpnService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_CONFIG, config)
                putExtra(EXTRA_STATUS_TEXT, statusText)
                putExtra(DefaultVpnController.EXTRA_SUBSCRIPTION_URL, subscriptionUrl)
                putExtra(DefaultVpnController.EXTRA_SELECTED_NODE_ID, selectedNodeId)
                // The limit counts characters; configs of 32768 characters or more travel only
                // through the file.
                if (coreConfigJson.length < 32 * 1024) {
                    putExtra(DefaultVpnController.EXTRA_CORE_CONFIG_JSON, coreConfigJson)
                }
            }
            // On O and later a foreground-service start obliges the service to call
            // startForeground soon; onStartCommand does that before queuing any work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Uses a plain startService, because the stop path does not promote the service to the
         * foreground.
         */
        fun stop(context: Context) {
            val intent = Intent(context, DortaFenVpnService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    /**
     * Seeds physicalNetworks from every network that has capabilities before the callback is
     * registered, then primes networkChanges with the first choice so later callbacks are compared
     * against it.
     */
    override fun onCreate() {
        super.onCreate()
        currentInstance = this
        protectCallback = this
        createNotificationChannel()
        connectivity = getSystemService(ConnectivityManager::class.java)
        for (network in connectivity.allNetworks) {
            val caps = connectivity.getNetworkCapabilities(network) ?: continue
            physicalNetworks[network] = PhysicalNetwork(caps, connectivity.getLinkProperties(network))
        }
        underlyingNetwork = chooseNetwork()
        networkChanges.update(
            underlyingNetwork,
            underlyingNetwork?.let { physicalNetworks[it]?.properties }?.let(PhysicalNetworkPath::from),
        )
        // Requiring NOT_VPN keeps the service's own tunnel out of the tracked networks.
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            networkCallback,
        )
        callbackRegistered = true
        registerPackageReceiver()
        // Both values are only logged here; isLockdown re-reads the lockdown flag each time it is
        // needed.
        val alwaysOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) this.isAlwaysOn else false
        val lockdownOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) this.isLockdownEnabled else false
        // Restores the persisted strict mode so a restart without extras keeps the user's choice.
        strictMode = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_STRICT_MODE, false)
        Log.i(TAG, "$TAG created (alwaysOn=$alwaysOn, lockdown=$lockdownOn, strictMode=$strictMode)")
        ServiceLogBuffer.log(TAG, "$TAG created (alwaysOn=$alwaysOn, lockdown=$lockdownOn, strictMode=$strictMode)")
    }

    fun getStrictMode(): Boolean = strictMode

    /**
     * The in-memory flag changes at once; the preference is written asynchronously, and a failure
     * to write is only logged.
     */
    fun setStrictMode(enabled: Boolean) {
        strictMode = enabled
        try {
            getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_STRICT_MODE, enabled)
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to save strictMode: ${e.message}")
        }
        Log.i(TAG, "strictMode set to $enabled")
    }

    /**
     * Returns false below Q and whenever reading the flag throws.
     */
    fun isLockdown(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                isLockdownEnabled
            } catch (e: Exception) {
                false
            }
        } else {
            false
        }
    }

    /**
     * latestStartId is updated before anything else, so work already queued for earlier commands
     * turns stale. A null intent, as on a sticky restart, is handled as ACTION_START with default
     * values.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = startId
        val action = intent?.action ?: ACTION_START
        Log.i(TAG, "onStartCommand action: $action")
        ServiceLogBuffer.log(TAG, "onStartCommand action: $action")
        return when (action) {
            // cancelled is set synchronously, so an in-flight startVpn aborts at its next
            // isCurrentRequest check even before stopVpn runs.
            ACTION_STOP, DefaultVpnController.ACTION_STOP_VPN -> {
                TunnelStateStorage.setDesiredState(this, false)
                cancelled.set(true); lifecycle.execute { stopVpn(startId) }; START_NOT_STICKY
            }
            // Covers explicit starts and the system's VPN service action.
            ACTION_START, DefaultVpnController.ACTION_START_VPN, VpnService.SERVICE_INTERFACE -> {
                // A start through the system VPN interface action does not record a desired state.
                if (action != VpnService.SERVICE_INTERFACE) {
                    TunnelStateStorage.setDesiredState(this, true)
                }
                // Cleared before the strict-mode update and before the start is queued, so the new
                // request passes isCurrentRequest.
                cancelled.set(false)
                if (intent != null && intent.hasExtra(EXTRA_STRICT_MODE)) {
                    setStrictMode(intent.getBooleanExtra(EXTRA_STRICT_MODE, false))
                }
                // The testProtectFailure hook is honored only in debuggable builds.
                testProtectFailure = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
                    intent?.getBooleanExtra("testProtectFailure", false) == true
                // A missing or mistyped config extra falls back to a default VpnTunnelConfig.
                val tunnelConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent?.getSerializableExtra(EXTRA_CONFIG, VpnTunnelConfig::class.java) ?: VpnTunnelConfig()
                } else {
                    @Suppress("DEPRECATION")
                    (intent?.getSerializableExtra(EXTRA_CONFIG) as? VpnTunnelConfig) ?: VpnTunnelConfig()
                }
                // Extract disallowed applications from Intent extras
                val intentDisallowed = intent?.getStringArrayListExtra(DefaultVpnController.EXTRA_DISALLOWED_APPLICATIONS)
                // The Intent list is used only when the config carries none. For example, config
                // [] and extra [a.b] gives [a.b], while config [c.d] and extra [a.b] keeps [c.d].
                val updatedTunnelConfig = if (intentDisallowed != null && intentDisallowed.isNotEmpty() && tunnelConfig.disallowedApplications.isEmpty()) {
                    tunnelConfig.copy(disallowedApplications = intentDisallowed)
                } else {
                    tunnelConfig
                }
                val statusText = intent?.getStringExtra(EXTRA_STATUS_TEXT).orEmpty()
                val subscriptionUrl = intent?.getStringExtra(DefaultVpnController.EXTRA_SUBSCRIPTION_URL).orEmpty()
                val selectedNodeId = intent?.getStringExtra(DefaultVpnController.EXTRA_SELECTED_NODE_ID).orEmpty()
                val coreConfigJson = intent?.getStringExtra(DefaultVpnController.EXTRA_CORE_CONFIG_JSON).orEmpty()
                // Promoted on the calling thread before queuing, which satisfies the foreground
                // obligation of startForegroundService.
                promoteToForeground(buildNotification("Подключение..."))
                lifecycle.execute {
                    startVpn(
                        updatedTunnelConfig,
                        statusText,
                        subscriptionUrl,
                        selectedNodeId,
                        coreConfigJson,
                        startId,
                    )
                }
                // Sticky, so the system may restart the service with a null intent; startVpn then
                // falls back to the pending file or the cached profile.
                START_STICKY
            }
            // The state is checked on the lifecycle thread, so only a DEGRADED or ERROR state seen
            // after earlier queued work leads to a retry.
            ACTION_RETRY, DefaultVpnController.ACTION_RETRY_VPN -> {
                lifecycle.execute {
                    Log.i(TAG, "ACTION_RETRY received in state: $currentState")
                    if (currentState == VpnState.DEGRADED || currentState == VpnState.ERROR) {
                        retryConnectionNow()
                    }
                }
                START_STICKY
            }
            else -> {
                Log.w(TAG, "Unknown action: $action")
                START_NOT_STICKY
            }
        }
    }

    // Prefers validated networks, then Wi-Fi over other transports.
    private fun chooseNetwork(): Network? = physicalNetworks
        .mapValues { it.value.capabilities }
        .filterValues {
            // Keeps networks with INTERNET and NOT_VPN, then scores them: validated adds 10, Wi-Fi
            // adds 2 and any other transport adds 1. Validated Wi-Fi scores 12, validated cellular
            // 11 and unvalidated Wi-Fi 2, so validation outweighs transport.
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        .maxByOrNull {
            (if (it.value.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 10 else 0) +
                if (it.value.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 2 else 1
        }
        ?.key

    /**
     * Runs on the lifecycle executor. The network cache is updated even while cancelled, so it
     * stays accurate, but a handover is attempted only for the current, uncancelled instance.
     */
    private fun networkChanged(
        network: Network,
        capabilities: NetworkCapabilities? = null,
        properties: LinkProperties? = null,
        lost: Boolean = false,
    ) = lifecycle.execute {
        if (destroyed) return@execute
        if (lost) physicalNetworks.remove(network)
        else {
            val previous = physicalNetworks[network]
            // A link-properties event carries no capabilities, so they come from the cache or a
            // fresh query. A network whose capabilities cannot be found is not recorded.
            val caps = capabilities ?: previous?.capabilities ?: connectivity.getNetworkCapabilities(network)
            if (caps != null) {
                physicalNetworks[network] = PhysicalNetwork(
                    caps,
                    properties ?: previous?.properties,
                )
            }
        }
        if (cancelled.get() || currentInstance != this) return@execute
        val nextNetwork = chooseNetwork()
        val nextPath = nextNetwork?.let { physicalNetworks[it]?.properties }?.let(PhysicalNetworkPath::from)
        if (!networkChanges.update(nextNetwork, nextPath)) return@execute
        underlyingNetwork = nextNetwork
        // An empty array declares that there is no underlying network.
        setUnderlyingNetworks(nextNetwork?.let { arrayOf(it) } ?: emptyArray())
        Log.i(TAG, "Underlying network changed: ${nextNetwork?.networkHandle}")
        // Without a saved request there is no tunnel to move, so only the underlying-network
        // declaration changes.
        val request = lastRequest ?: return@execute
        if (nextNetwork != null) {
            // handover=true stops startVpn from entering soft recovery itself; the state check
            // after it decides that instead.
            startVpn(
                request.tunnel,
                request.status,
                request.url,
                request.node,
                request.json,
                request.startId,
                handover = true,
            )
            // Recovery starts only if the handover left the tunnel disconnected and no newer start
            // has arrived.
            if (currentState != VpnState.CONNECTED && isCurrentRequest(request.startId)) {
                handleTunnelFailure("Network handover failed")
            }
        } else {
            // The tunnel is kept while no physical network exists; a later network callback
            // triggers the handover.
            updateState(VpnState.CONNECTING, "Ожидание сети")
        }
    }

    /**
     * Refuses every socket once the service is stopping. On a miss, the whole attempt is cancelled
     * and failConnection is queued for the startId current at that moment. The queued check drops
     * the failure if a newer start arrived first.
     */
    override fun protect(socketFd: Int): Boolean {
        if (destroyed || cancelled.get() || currentInstance != this) return false
        val protected = try {
            bindSocketToUnderlying(socketFd)
        } catch (e: Exception) {
            false
        }
        if (!protected) {
            Log.w(TAG, "protect(fd=$socketFd) returned false")
            // A protection miss cancels the whole connection attempt.
            cancelled.set(true)
            val protectedRequest = latestStartId
            if (!destroyed) {
                lifecycle.execute {
                    if (latestStartId == protectedRequest && !destroyed && currentInstance === this) {
                        failConnection("Не удалось защитить исходящий сокет", protectedRequest)
                    }
                }
            }
        }
        return protected
    }

    /**
     * super.protect exempts the socket from the VPN, and the socket is then bound to the chosen
     * physical network. A failed bind is only logged and still counts as protected. Without a
     * chosen network, the exemption alone counts.
     */
    private fun bindSocketToUnderlying(socketFd: Int): Boolean {
        if (testProtectFailure) return false
        if (!super.protect(socketFd)) return false
        val network = underlyingNetwork ?: return true
        try {
            // fromFd duplicates the descriptor, so closing the parcel here leaves the caller's
            // socket open.
            ParcelFileDescriptor.fromFd(socketFd).use { parcel ->
                network.bindSocket(parcel.fileDescriptor)
            }
        } catch (e: Exception) {
            Log.d(TAG, "bindSocket skipped: ${e.message}")
        }
        return true
    }

    /**
     * Returns the new descriptor, or null on any exception or a null establish. Each bypass
     * package must be valid and installed, and a rejected package is skipped instead of failing
     * the whole interface.
     */
    fun establishTunnel(config: VpnTunnelConfig = VpnTunnelConfig()): ParcelFileDescriptor? {
        try {
            val builder = Builder()
                .setSession(config.sessionName)
                .setMtu(config.mtu)
                .addAddress(config.ipv4Address, config.ipv4PrefixLength)

            if (config.ipv6Enabled) {
                builder.addAddress(config.ipv6Address, config.ipv6PrefixLength)
            }

            for (route in config.effectiveRoutes) {
                builder.addRoute(route.address, route.prefixLength)
            }

            for (dns in config.effectiveDnsServers) {
                builder.addDnsServer(dns)
            }

            val addedDisallowed = mutableSetOf<String>()
            for (app in config.disallowedApplications) {
                val packageName = app.trim()
                if (!isValidPackageName(packageName)) {
                    Log.w(TAG, "Skipping invalid disallowed package name: $packageName")
                    continue
                }
                if (!isPackageInstalled(packageName)) {
                    Log.d(TAG, "Skipping uninstalled disallowed application: $packageName")
                    continue
                }
                try {
                    // addDisallowedApplication throws for a package the system does not know; that
                    // package is skipped.
                    builder.addDisallowedApplication(packageName)
                    addedDisallowed.add(packageName)
                    Log.i(TAG, "Added disallowed application: $packageName")
                } catch (e: Exception) {
                    Log.d(TAG, "Cannot disallow app $packageName: ${e.message}")
                }
            }
            // Records what was actually applied, which applyDisallowedApplications compares
            // against later.
            appliedDisallowedApps = addedDisallowed

            builder.setBlocking(config.blocking)
            builder.setUnderlyingNetworks(underlyingNetwork?.let { arrayOf(it) } ?: emptyArray())

            // establish returns null when the app is not prepared as the VPN.
            val tun = builder.establish()
            if (tun == null) {
                Log.e(TAG, "builder.establish() returned null. Check VPN preparation/permissions.")
                return null
            }

            // The new descriptor is stored before the previous one is closed, so tunInterface and
            // activeTunFd never refer to a closed descriptor.
            val previousTun = tunInterface
            tunInterface = tun
            activeTunFd = tun
            previousTun?.close()

            Log.i(TAG, "TUN interface established successfully: fd=${tun.fd}, disallowedCount=${addedDisallowed.size}")
            ServiceLogBuffer.log(TAG, "TUN interface established fd=${tun.fd} disallowedCount=${addedDisallowed.size} ipv6_enabled=${config.ipv6Enabled}")
            return tun
        } catch (e: Exception) {
            Log.e(TAG, "Exception while establishing TUN interface", e)
            return null
        }
    }

    /**
     * The requested bypass list before filtering by installed state; the package receiver checks
     * changed packages against it.
     */
    @Volatile var activeDisallowedConfig: List<String> = emptyList()
        private set
    /**
     * The packages actually disallowed by the last successful establishTunnel call.
     */
    @Volatile var appliedDisallowedApps: Set<String> = emptySet()
        private set

    /**
     * Runs on the lifecycle thread and resolves a config, node and bypass list, then brings the
     * tunnel up in fixed steps. A null resolution schedules a retry; a blank config or missing
     * node ends in ERROR. Each check after the core starts throws into the catch block, which
     * either enters soft recovery or fails the connection, depending on handover and prior state.
     * verifyTimeoutMs bounds each read of the outbound check.
     */
    private fun startVpn(config: VpnTunnelConfig, statusText: String, subscriptionUrl: String, selectedNodeId: String, coreConfigJson: String, startId: Int, handover: Boolean = false, verifyTimeoutMs: Int = 3000) {
        // Stale or cancelled requests return before touching any state.
        if (!isCurrentRequest(startId)) return
        diagnosticAttempt++
        val attempt = diagnosticAttempt
        // Cleared so that bypass headers from an earlier fetch cannot leak into this resolution.
        latestFetchedDisallowedApps = null
        retry?.cancel(false)
        retry = null
        // Captured before any establishTunnel call; the catch block uses it to choose recovery
        // over failure.
        val hadTun = tunInterface != null
        // pendingProfileCoreConfig - core config handed over by start() through a no-backup file
        val pendingProfileFile = File(noBackupFilesDir, "pending_core_config.json")
        // The file is consumed once. Later replays rely on StartRequest.json rather than on the
        // file.
        val pendingProfileCoreConfig = if (pendingProfileFile.exists()) {
            try { pendingProfileFile.readText().also { pendingProfileFile.delete() } }
            catch (_: Exception) { "" }
        } else ""
        // Fallback to profile cache bridge if extras/intent are empty
        val profileJsonStr = if (coreConfigJson.isBlank() && pendingProfileCoreConfig.isBlank() && subscriptionUrl.isBlank()) {
            try {
                ProfileCacheBridge.read(this)
            } catch (e: Exception) {
                Log.d(TAG, "Profile cache unavailable: ${e.message}")
                null
            }
        } else null

        val cachedProfile = if (!profileJsonStr.isNullOrBlank()) {
            try { JSONObject(profileJsonStr) }
            catch (e: Exception) {
                Log.w(TAG, "Error parsing cached profile JSON: ${e.message}")
                null
            }
        } else null

        // The cached URL and node are used only to fill blanks in the Intent's values.
        val url = subscriptionUrl.ifBlank { cachedProfile?.optString("url") ?: "" }
        var nodeId = selectedNodeId.ifBlank { cachedProfile?.optString("selectedNodeId") ?: "" }
        val cachedCleanConfig = cachedProfile?.optJSONObject("cleanXrayConfig")?.toString() ?: ""

        // Priority: non-empty coreConfigJson Intent extra > pending file config > cached profile config > "" (subscription fetch)
        val finalCoreConfig = when {
            coreConfigJson.isNotBlank() -> coreConfigJson
            pendingProfileCoreConfig.isNotBlank() -> pendingProfileCoreConfig
            cachedCleanConfig.isNotBlank() -> cachedCleanConfig
            else -> ""
        }

        // If the tunnel is not established yet, establish it immediately.
        if (tunInterface == null) {
            // Extract disallowed applications from the cached profile if present.
            val profileDisallowed = cachedProfile?.optJSONArray("disallowedApplications")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it).trim() }.filter { isValidPackageName(it) }
            } ?: emptyList()
            // Fresh subscription headers are fetched after the tunnel is established.
            val preTunnelDisallowed = PerAppBypassPolicy.resolve(
                config.disallowedApplications,
                profileDisallowed,
                null,
            )
            // Built before any subscription fetch, so fetched headers are not considered yet. The
            // IPv6 choice here uses finalCoreConfig, which may still be blank; both are recomputed
            // before the final tunnel is built.
            val preTunnelConfig = config.copy(
                disallowedApplications = preTunnelDisallowed,
                ipv6Enabled = Ipv6TunnelPolicy.isEnabled(finalCoreConfig),
            )
            // Without a first TUN interface the request fails at once.
            if (establishTunnel(preTunnelConfig) == null) {
                failConnection("Не удалось создать TUN интерфейс", startId)
                return
            }
        }

        // Fetch the core config from the subscription only when no local config is available.
        // null: no physical network yet, or a temporary fetch failure; the start is tried again.
        val resolvedCoreConfigJson = run {
            // Produces a non-blank config, "" for a condition that ends in ERROR, or null for a
            // condition worth retrying. Only a blank local config with a URL triggers a fetch, and
            // the fetch needs a physical network.
            if (finalCoreConfig.isBlank() && url.isNotBlank()) {
                val netForConfig = underlyingNetwork ?: chooseNetwork()
                if (netForConfig != null) {
                    try {
                        // Stored first, because executeSubscriptionRequest opens the connection on
                        // underlyingNetwork and throws without it.
                        underlyingNetwork = netForConfig
                        fetchCoreConfig(url, nodeId)
                    } catch (e: SubscriptionExpiredException) {
                        val reason = e.message ?: "Подписка истекла — продлите в боте"
                        Log.w(TAG, "Subscription expired: $reason")
                        ServiceLogBuffer.log(TAG, "Subscription expired: $reason")
                        stopCoreAndTunnel(); closeTunInterface(); releaseNetworkTracking()
                        retry?.cancel(false); retry = null
                        lastRequest = null
                        updateState(VpnState.ERROR, reason)
                        promoteToForeground(buildNotification(reason))
                        return
                    } catch (e: SubscriptionRevokedException) {
                        val reason = e.message ?: "Ссылка подписки сменилась — обновите подписку в приложении (кнопка «Приложение DortaFen» в боте)"
                        Log.w(TAG, "Subscription revoked: $reason")
                        ServiceLogBuffer.log(TAG, "Subscription revoked: $reason")
                        stopCoreAndTunnel(); closeTunInterface(); releaseNetworkTracking()
                        retry?.cancel(false); retry = null
                        lastRequest = null
                        updateState(VpnState.ERROR, reason)
                        promoteToForeground(buildNotification(reason))
                        return
                    } catch (e: SubscriptionLimitException) {
                        val reason = e.message ?: "Лимит устройств занят"
                        Log.w(TAG, "Subscription limit: $reason")
                        ServiceLogBuffer.log(TAG, "Subscription limit: $reason")
                        ""
                    } catch (e: SubscriptionUnavailableException) {
                        Log.w(TAG, "Subscription unavailable: ${e.message}")
                        ServiceLogBuffer.log(TAG, "Subscription unavailable: ${e.message}")
                        null
                    } catch (e: Exception) {
                        Log.w(TAG, "fetchCoreConfig failed: ${e.javaClass.simpleName}")
                        // A network error or timeout is temporary; a malformed URL is not.
                        if (e is IOException && e !is MalformedURLException) null else ""
                    }
                } else null // no physical network available yet
            } else finalCoreConfig
        }

        // The retry repeats the whole resolution with the original arguments. The delay is 5 s
        // when no physical network exists and BACKOFF_DELAYS_SEC[0] otherwise.
        if (resolvedCoreConfigJson == null) {
            val noNetwork = underlyingNetwork == null
            updateState(VpnState.CONNECTING, if (noNetwork) "Ожидание сети" else "")
            retry = lifecycle.schedule({
                startVpn(config, statusText, subscriptionUrl, selectedNodeId, coreConfigJson, startId)
            }, if (noNetwork) 5L else BACKOFF_DELAYS_SEC[0], TimeUnit.SECONDS)
            return
        }

        // Nothing usable was found, so the tunnel is torn down and the request dropped before
        // reporting the error.
        if (resolvedCoreConfigJson.isBlank()) {
            Log.w(TAG, "No profile or core config available for startId=$startId")
            ServiceLogBuffer.log(TAG, "No profile available: prompting user to add subscription")
            stopCoreAndTunnel(); closeTunInterface(); releaseNetworkTracking()
            retry?.cancel(false); retry = null
            lastRequest = null
            updateState(VpnState.ERROR, MSG_NO_PROFILE)
            promoteToForeground(buildNotification(MSG_NO_PROFILE))
            return
        }

        // A blank node falls back to the tag of the first outbound whose protocol is not dns,
        // freedom or blackhole. For example, outbounds [dns, freedom "direct", vless "n1"] give
        // "n1". Parse errors leave the tag blank.
        val finalNodeId = if (nodeId.isNotBlank()) nodeId else {
            // extract any running node tag if configJson is available
            var foundTag = ""
            try {
                val outbounds = JSONObject(resolvedCoreConfigJson).optJSONArray("outbounds")
                if (outbounds != null) {
                    for (i in 0 until outbounds.length()) {
                        val outbound = outbounds.getJSONObject(i)
                        val protocol = outbound.optString("protocol")
                        if (protocol !in listOf("dns", "freedom", "blackhole")) {
                            val tag = outbound.optString("tag")
                            if (tag.isNotBlank()) {
                                foundTag = tag
                                break
                            }
                        }
                    }
                }
            } catch (_: Exception) {}
            if (foundTag.isNotBlank()) foundTag else {
                cachedProfile?.optJSONArray("nodes")?.optJSONObject(0)?.optString("") ?: ""
            }
        }

        // Without a node the core cannot be pointed at an outbound, so the start ends like the
        // no-profile case.
        if (finalNodeId.isBlank()) {
            Log.w(TAG, "No selected node tag available for VPN start (startId=$startId)")
            ServiceLogBuffer.log(TAG, "No selected node in profile: prompting user to add subscription")
            stopCoreAndTunnel(); closeTunInterface(); releaseNetworkTracking()
            retry?.cancel(false); retry = null
            lastRequest = null
            updateState(VpnState.ERROR, MSG_NO_PROFILE)
            promoteToForeground(buildNotification(MSG_NO_PROFILE))
            return
        }

        // Same filtering as the pre-tunnel list: entries are trimmed, and blank or invalid names
        // are dropped.
        val cachedDisallowed = mutableListOf<String>()
        cachedProfile?.optJSONArray("disallowedApplications")?.let { arr ->
            for (i in 0 until arr.length()) {
                val pkg = arr.optString(i).trim()
                if (pkg.isNotBlank() && isValidPackageName(pkg)) cachedDisallowed.add(pkg)
            }
        }

        // Resolve the effective bypass list from the Intent, the cached profile and
        // the subscription headers, then refresh the IPv6 decision against the core
        // config actually used.
        val resolvedDisallowed = PerAppBypassPolicy.resolve(
            config.disallowedApplications,
            cachedDisallowed,
            latestFetchedDisallowedApps,
        )

        // The IPv6 choice is now made against the config actually used, which may differ from the
        // pre-tunnel guess.
        val finalConfig = config.copy(
            disallowedApplications = resolvedDisallowed,
            ipv6Enabled = Ipv6TunnelPolicy.isEnabled(resolvedCoreConfigJson),
        )
        // Published before the core starts, so a package change during startup is compared against
        // the list being applied.
        activeDisallowedConfig = resolvedDisallowed

        // Saved before the core starts, so a failure below can still enter soft recovery and a
        // later network callback can replay it.
        lastRequest = StartRequest(
            tunnel = finalConfig,
            status = statusText,
            url = url,
            node = finalNodeId,
            json = resolvedCoreConfigJson,
            startId = startId
        )

        updateState(VpnState.CONNECTING, "")
        promoteToForeground(buildNotification("Подключение..."))

        try {
            // The network is chosen again, because it may have changed during a slow subscription
            // fetch. With none available, the method returns with lastRequest kept, and
            // networkChanged resumes it later.
            val network = chooseNetwork()
            underlyingNetwork = network
            networkChanges.update(
                network,
                network?.let { physicalNetworks[it]?.properties }?.let(PhysicalNetworkPath::from),
            )
            if (network == null) {
                updateState(VpnState.CONNECTING, "Ожидание сети")
                promoteToForeground(buildNotification("Ожидание сети"))
                return
            }

            // Host names in the core config are resolved through the underlying network.
            val checkedConfigJson = GatewayBootstrap.resolve(
                resolvedCoreConfigJson,
                finalNodeId,
                { host -> network.getAllByName(host).sortedBy { it !is Inet4Address }.first().hostAddress!! },
            )

            // Host lookups in GatewayBootstrap.resolve run on the physical network and prefer IPv4
            // addresses. Because they can take time, the request is checked again before any core
            // is touched.
            if (!isCurrentRequest(startId)) throw IllegalStateException("Подключение отменено")

            // Any core still running, whether from this instance or an older one, is stopped
            // before the new TUN interface replaces the current one.
            coreOwner?.stopCoreAndTunnel()
            coreOwner = this
            // Rebuilt with the final bypass list and IPv6 choice; establishTunnel closes the
            // pre-tunnel descriptor.
            val tun = establishTunnel(finalConfig) ?: throw IllegalStateException("Не удалось создать TUN интерфейс")
            // Routes every socket the core opens through protect, so the core's own traffic stays
            // off the tunnel.
            Mobile.setSocketProtector(object : SocketProtector {
                override fun protect(fd: Long): Boolean = this@DortaFenVpnService.protect(fd.toInt())
            })

            Log.i(TAG, "Starting Xray-core for selected node: $finalNodeId")
            // Selected-outbound details are gathered only for the startup log line.
            val outboundsArr = JSONObject(checkedConfigJson).optJSONArray("outbounds")
            val selectedOutbound = if (outboundsArr != null) {
                (0 until outboundsArr.length())
                    .map(outboundsArr::getJSONObject)
                    .firstOrNull { it.optString("tag") == finalNodeId }
            } else null
            // Any protocol outside the listed set is logged as unknown.
            val diagnosticProtocol = selectedOutbound?.optString("protocol")
                ?.takeIf { it in setOf("hysteria", "hysteria2", "vless", "vmess", "trojan", "shadowsocks") }
                ?: "unknown"
            val diagnosticTransport = selectedOutbound?.optJSONObject("streamSettings")
                ?.optString("network")
                ?.takeIf { it in setOf("", "splithttp", "tcp", "raw", "", "", "hysteria") }
                ?: "unknown"
            // Logged so the startup line shows whether this app's own package is excluded from the
            // tunnel.
            val diagnosticBypassed = appliedDisallowedApps.contains(packageName)
            ServiceLogBuffer.log(
                TAG,
                "Core startup attempt=$attempt protocol=$diagnosticProtocol transport=$diagnosticTransport " +
                    "app_excluded=$diagnosticBypassed${finalConfig.mtu}",
            )
            // Fixed order: core running, then SOCKS answering, then the TUN bridge started on the
            // same port, then the outbound proved. Each check throws IllegalStateException into
            // the catch block below.
            Mobile.startCore(checkedConfigJson)
            check(Mobile.isCoreRunning()) { "Mobile.startCore returned without running core" }
            check(awaitSocksReady()) { "SOCKS 127.0.0.1:10808 did not become ready" }
            check(HevSocks5Tunnel.nativeStart(tun.fd, "", SOCKS_PORT)) { "hev-socks5-tunnel nativeStart returned false" }
            verifyOutbound(verifyTimeoutMs)
            ServiceLogBuffer.log(TAG, "SOCKS HTTP health passed (does not verify application TUN/DNS/HTTPS path)")
            // The outbound check can take seconds, so cancellation is checked again before success
            // is reported.
            if (!isCurrentRequest(startId)) throw IllegalStateException("Подключение отменено")
            check(HevSocks5Tunnel.nativeIsRunning()) { "TUN worker stopped during startup" }

            // Success clears all recovery bookkeeping and cancels the pending soft-recovery and
            // degraded tasks.
            degradedAttempts = 0
            reconnectStartedAt = 0L
            reconnectLoopTask?.cancel(false); reconnectLoopTask = null
            backgroundRetryTask?.cancel(false); backgroundRetryTask = null
            updateState(VpnState.CONNECTED, "")
            recordTunnelDiagnostics("connected")
            // The diagnostics predicate turns false once a newer attempt starts, the request goes
            // stale or the state leaves CONNECTED.
            AppPathDiagnostics.start(
                {
                    diagnosticAttempt == attempt &&
                        isCurrentRequest(startId) &&
                        currentState == VpnState.CONNECTED
                },
                { message ->
                    ServiceLogBuffer.log(TAG, "attempt=$attempt $message")
                },
            )

            val notifManager = getSystemService(NotificationManager::class.java)
            notifManager?.notify(NOTIFICATION_ID, buildNotification(statusText))
            // Replaces any previous health loop.
            startHealthCheckLoop()
        } catch (t: Throwable) {
            // URLs in the failure message are replaced before logging, and the logged text is
            // capped at 500 characters.
            val sanitized = (t.message ?: "")
                .replace(Regex("https?://\\S+"), "[url]")
                .replace(Regex(""), "[redacted]")
            Log.e(TAG, "VPN startup failed: ${t.javaClass.simpleName}: ${sanitized.take(500)}")
            ServiceLogBuffer.log(TAG, "VPN startup failed type=${t.javaClass.simpleName}")
            recordTunnelDiagnostics("startup_failed")
            // The core and bridge are stopped whatever happens next; the TUN interface stays open
            // unless the failure branch below closes it.
            stopCoreAndTunnel()
            if (!isCurrentRequest(startId)) return

            // Outside a handover, a failure enters soft recovery when a tunnel existed before the
            // call or a request has been saved; otherwise the interface is closed and the start
            // fails. A failed handover only returns, leaving the decision to the caller.
            if (!handover && (hadTun || lastRequest != null)) {
                handleTunnelFailure(reason = "VPN startup failed: ${t.javaClass.simpleName}")
            } else if (!handover) {
                closeTunInterface()
                if (startId == latestStartId && !destroyed)
                    failConnection("Не удалось установить подключение", startId)
            }
        }
    }

    /**
     * Uses identity on currentInstance, so a replaced instance never passes.
     */
    private fun isCurrentRequest(startId: Int): Boolean = startId == latestStartId && !cancelled.get() && !destroyed && currentInstance === this

    /**
     * Polls for up to 10 seconds. Each try allows 200 ms to connect and 300 ms to read the method
     * reply. A refused or timed-out try sleeps 40 ms and tries again, but a reply other than 5, 0
     * returns false at once.
     */
    private fun awaitSocksReady(): Boolean {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (System.nanoTime() < deadline && !cancelled.get() && !destroyed) {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("", SOCKS_PORT), 200)
                    socket.soTimeout = 300
                    socket.getOutputStream().write(SOCKS_GREETING)
                    return socket.getInputStream().read() == 5 && socket.getInputStream().read() == 0
                }
            } catch (_: Exception) {
                Thread.sleep(40)
            }
        }
        return false
    }

    /**
     * Ignored for stale ids. It tears down the core, timers and TUN, reports ERROR and leaves the
     * foreground. stopSelfResult only stops the service if startId is still the latest one
     * delivered.
     */
    private fun failConnection(message: String, startId: Int = latestStartId) {
        if (startId != latestStartId || destroyed || currentInstance !== this) return
        ServiceLogBuffer.log(TAG, "Connection failed: $message")
        stopCoreAndTunnel(); releaseNetworkTracking(); closeTunInterface()
        updateState(VpnState.ERROR, message)
        demoteFromForeground()
        stopSelfResult(startId)
    }

    /**
     * Only the owning instance acts. Each step is wrapped separately, so a failing native stop
     * does not skip stopping the core or clearing the protector. The TUN descriptor itself stays
     * open.
     */
    private fun stopCoreAndTunnel() {
        if (coreOwner !== this) return
        recordTunnelDiagnostics("before_core_stop")
        runCatching { HevSocks5Tunnel.nativeStop() }.onFailure { Log.w(TAG, "nativeStop failed", it) }
        runCatching { Mobile.stopCore() }.onFailure { Log.w(TAG, "Mobile.stopCore failed", it) }
        runCatching { Mobile.setSocketProtector(null) }.onFailure { Log.w(TAG, "Could not clear socket protector", it) }
        coreOwner = null
    }

    /**
     * Reports DISCONNECTING, releases everything, then reports IDLE before stopping itself. Stale
     * ids and a replaced or destroyed instance are ignored.
     */
    private fun stopVpn(startId: Int = latestStartId) {
        if (startId != latestStartId || currentInstance !== this || destroyed) return
        TunnelStateStorage.setDesiredState(this, false)
        lastRequest = null
        updateState(VpnState.DISCONNECTING, "")
        stopCoreAndTunnel()
        releaseNetworkTracking()
        closeTunInterface()
        demoteFromForeground()
        updateState(VpnState.IDLE, "")
        stopSelfResult(startId)
    }

    /**
     * A failure to close is only logged; the field is cleared in every case.
     */
    private fun closeTunInterface() {
        tunInterface?.let {
            try {
                Log.i(TAG, "Closing TUN descriptor fd=${it.fd}")
                it.close()
            } catch (e: Exception) {
                Log.w(TAG, "Error closing TUN descriptor", e)
            }
        }
        // Cleared only when it still points at this instance's descriptor, so a newer descriptor
        // published elsewhere survives.
        if (activeTunFd === tunInterface) activeTunFd = null
        tunInterface = null
    }

    /**
     * Cancels all four scheduled tasks and clears the recovery counters, the saved request and the
     * network baseline. The underlying-network declaration is reset unless another instance has
     * taken over.
     */
    private fun releaseNetworkTracking() {
        retry?.cancel(false); retry = null
        healthCheckTask?.cancel(false); healthCheckTask = null
        reconnectLoopTask?.cancel(false); reconnectLoopTask = null
        backgroundRetryTask?.cancel(false); backgroundRetryTask = null
        reconnectStartedAt = 0L
        degradedAttempts = 0
        lastRequest = null
        underlyingNetwork = null
        networkChanges.update(null, null)
        if (currentInstance !== this && currentInstance != null) return
        setUnderlyingNetworks(null)
    }

    /**
     * Records that no tunnel is wanted and cancels first, so in-flight work aborts; the stop
     * itself runs on the lifecycle thread.
     */
    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked by system or another VPN app")
        TunnelStateStorage.setDesiredState(this, false)
        cancelled.set(true); lifecycle.execute { stopVpn() }
        super.onRevoke()
    }

    /**
     * Marks the instance dead and drops its receivers on the calling thread, then queues the
     * teardown. The queued work runs after currentInstance is cleared, so it reports IDLE only if
     * no new instance appeared and no error is showing.
     */
    override fun onDestroy() {
        Log.i(TAG, "onDestroy() called")
        destroyed = true
        cancelled.set(true)
        unregisterPackageReceiver()
        if (callbackRegistered) connectivity.unregisterNetworkCallback(networkCallback)
        callbackRegistered = false
        // Cleared before the teardown is queued, so the teardown sees that no instance is left.
        if (currentInstance === this) { currentInstance = null; connectedSince = 0L }
        lifecycle.execute {
            stopCoreAndTunnel()
            releaseNetworkTracking(); closeTunInterface()
            // An ERROR state is kept, so the last error stays visible after destruction.
            if (currentInstance == null && currentState != VpnState.ERROR) updateState(VpnState.IDLE, "Service destroyed")
        }
        if (protectCallback === this) protectCallback = null
        super.onDestroy()
    }

    /**
     * Returns true only if a SOCKS5 CONNECT succeeds and the reply to the HEAD request starts with
     * "HTTP/"; any HTTP status counts. soTimeout bounds each read, and every exception yields
     * false.
     */
    fun probeOutboundTraffic(probeTimeoutMs: Int = 2000): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("", SOCKS_PORT), 500)
                socket.soTimeout = probeTimeoutMs
                val input = DataInputStream(socket.getInputStream())
                val output = socket.getOutputStream()
                
                output.write(SOCKS_GREETING)
                if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0) return false

                output.write(SOCKS_CONNECT_PROBE)
                if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0) return false
                // Skips the reserved byte of the CONNECT reply.
                input.readUnsignedByte()
                val atype = input.readUnsignedByte()
                // Bound-address length from the address type: 4 for IPv4, the next byte for a
                // domain and 16 for IPv6. Two port bytes follow, so an IPv4 reply skips 6 bytes.
                val hostLen = when (atype) { 1 -> 4; 3 -> input.readUnsignedByte(); 4 -> 16; else -> return false }
                input.readFully(ByteArray(hostLen + 2))

                val request = "HEAD / HTTP/1.1\r\nHost: one.one.one.one\r\nConnection: close\r\n\r\n"
                output.write(request.toByteArray(Charsets.US_ASCII))
                val response = ByteArray(5)
                input.readFully(response)
                String(response, Charsets.US_ASCII) == "HTTP/"
            }
        } catch (e: Exception) {
            Log.d(TAG, "probeOutboundTraffic failed: ${e.message}")
            false
        }
    }

    /**
     * The cheap local checks run before the network probe, so a missing TUN or stopped worker
     * fails without opening a socket.
     */
    fun checkTunnelHealth(): Boolean {
        if (destroyed || cancelled.get() || currentInstance != this) return false
        // Check if our local TUN interface/file descriptor is missing
        if (tunInterface == null) return false
        // Check if the native hev-socks5-tunnel worker is stopped or not running
        if (!HevSocks5Tunnel.nativeIsRunning()) return false
        // Check if Xray core itself is not running
        if (!Mobile.isCoreRunning()) return false
        // Actively probe traffic via a HEAD request through the local SOCKS inbound
        return probeOutboundTraffic(2000)
    }

    /**
     * Runs on the lifecycle thread with a fixed delay after each run ends, so a slow probe delays
     * the next one and holds back other queued lifecycle work. Only CONNECTED states are probed.
     */
    private fun startHealthCheckLoop() {
        healthCheckTask?.cancel(false)
        healthCheckTask = lifecycle.scheduleWithFixedDelay({
            if (destroyed || cancelled.get() || currentInstance != this) return@scheduleWithFixedDelay
            if (currentState == VpnState.CONNECTED) {
                recordTunnelDiagnostics("periodic")
                if (!checkTunnelHealth()) {
                    Log.w(TAG, "Periodic health check failed for active VPN tunnel")
                    handleTunnelFailure("Periodic health check failed")
                }
            }
        }, HEALTH_CHECK_INTERVAL_SEC, HEALTH_CHECK_INTERVAL_SEC, TimeUnit.SECONDS)
    }

    /**
     * Every failure, including native errors, ends in a one-line unavailable record instead of
     * propagating. Traffic counters are reported only when at least four are returned.
     */
    private fun recordTunnelDiagnostics(stage: String) = try {
        val counters = HevSocks5Tunnel.nativeGetStats()
        val trafficSnapshot = if (counters != null && counters.size >= 4) {
            "tx_packets=${counters[0]} tx_bytes=${counters[1]} " +
                "rx_packets=${counters[2]} rx_bytes=${counters[3]}"
        } else {
            "counters=unavailable"
        }
        val activeNetwork = connectivity.activeNetwork
        val active = activeNetwork?.let(connectivity::getNetworkCapabilities)
        val activeProperties = activeNetwork?.let(connectivity::getLinkProperties)
        val privateDnsSnapshot = if (activeProperties == null) {
            "private_dns=unavailable"
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A non-blank private DNS server name means the private DNS setting names a specific
            // host.
            val strict = !activeProperties.privateDnsServerName.isNullOrBlank()
            "private_dns=${activeProperties.isPrivateDnsActive} private_dns_strict=$strict"
        } else "private_dns=unsupported"
        val physical = underlyingNetwork?.let(connectivity::getNetworkCapabilities)
        ServiceLogBuffer.log(
            TAG,
            "Tunnel snapshot attempt=$diagnosticAttempt stage=$stage state=$currentState " +
                "core=${Mobile.isCoreRunning()}${HevSocks5Tunnel.nativeIsRunning()}" +
                "${tunInterface != null} default_is_vpn=${active?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)} " +
                "physical_wifi=${physical?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)} " +
                "physical_cellular=${physical?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)} " +
                "dns_server_count=${activeProperties?.dnsServers?.size} $privateDnsSnapshot $trafficSnapshot",
        )
    } catch (throwable: Throwable) {
        ServiceLogBuffer.log(TAG, "Tunnel snapshot stage=$stage unavailable=${throwable.javaClass.simpleName}")
    }

    /**
     * Ignores failures while a recovery is already running. An existing window start is kept, and
     * the health loop is stopped. The first recovery attempt then runs synchronously through
     * scheduleSoftRecoveryAttempt.
     */
    private fun handleTunnelFailure(reason: String) {
        if (destroyed || cancelled.get() || currentInstance != this) return
        if (currentState == VpnState.RECONNECTING || currentState == VpnState.DEGRADED || reconnectLoopTask != null) return
        Log.w(TAG, "Entering soft-fail recovery (reason: $reason, strictMode=$strictMode)")
        ServiceLogBuffer.log(TAG, "Entering soft-fail recovery: $reason (strictMode=$strictMode)")
        if (reconnectStartedAt == 0L) reconnectStartedAt = System.currentTimeMillis()
        healthCheckTask?.cancel(false); healthCheckTask = null
        updateState(VpnState.RECONNECTING, "")
        promoteToForeground(buildNotification(""))
        scheduleSoftRecoveryAttempt()
    }

    /**
     * Runs one recovery step on the lifecycle thread. It times out when the window is used up,
     * schedules the timeout when less than 2 s remain, and otherwise replays lastRequest as a
     * handover. For example, at 10 s elapsed 48000 ms remain, the attempt gets 2000 ms and the
     * next step follows in 2500 ms.
     */
    private fun scheduleSoftRecoveryAttempt() {
        if (destroyed || cancelled.get() || currentInstance != this) return
        if (currentState == VpnState.DEGRADED || currentState == VpnState.IDLE) return

        if (reconnectStartedAt == 0L) {
            reconnectStartedAt = System.currentTimeMillis()
        }

        val elapsed = System.currentTimeMillis() - reconnectStartedAt
        // After 30 s of recovery the old connection time is dropped, so a later success starts the
        // chronometer afresh.
        if (elapsed > 30000L && connectedSince > 0L) {
            connectedSince = 0L
        }
        val remaining = SOFT_RECOVERY_TIMEOUT_MS - elapsed

        // CASE 1: Timeout exceeded
        if (remaining <= 0L) {
            onSoftRecoveryTimeout()
            return
        }

        // CASE 2: Less than 2 seconds left, waiting for timeout callback
        if (remaining < 2000L) {
            // Waits at least 100 ms; with 1500 ms left the timeout fires after 1500 ms.
            val delayMs = Math.max(100L, remaining)
            reconnectLoopTask?.cancel(false)
            reconnectLoopTask = lifecycle.schedule({
                if (currentState != VpnState.DEGRADED && currentState != VpnState.IDLE) {
                    onSoftRecoveryTimeout()
                }
            }, delayMs, TimeUnit.MILLISECONDS)
            return
        }

        val request = lastRequest
        if (request != null) {
            try {
                Log.i(TAG, "Attempting soft reconnect (${elapsed / 1000}s / 58s elapsed)")
                // Clamped to 500..2000 ms, leaving 500 ms spare: with 2200 ms remaining the
                // attempt gets 1700 ms.
                val attemptTimeoutMs = Math.min(2000, Math.max(500, (remaining - 500).toInt()))
                // handover=true keeps a failed attempt from calling handleTunnelFailure, which
                // would stop at once because the state is RECONNECTING.
                startVpn(
                    request.tunnel,
                    request.status,
                    request.url,
                    request.node,
                    request.json,
                    latestStartId,
                    true,
                    attemptTimeoutMs
                )
                // Success is read from currentState, because startVpn reports failures only
                // through state.
                if (currentState == VpnState.CONNECTED) {
                    Log.i(TAG, "Soft reconnect succeeded within ${elapsed / 1000}")
                    if (elapsed > 30000L) {
                        connectedSince = System.currentTimeMillis()
                    }
                    reconnectStartedAt = 0L
                    reconnectLoopTask?.cancel(false)
                    reconnectLoopTask = null
                    return
                }
            } catch (e: Exception) {
                Log.w(TAG, "Soft reconnect attempt failed: ${e.javaClass.simpleName}")
            }
        }

        // Schedule next recovery attempt
        val newElapsed = System.currentTimeMillis() - reconnectStartedAt
        val newRemaining = SOFT_RECOVERY_TIMEOUT_MS - newElapsed

        // CASE 1 again if exceeded
        if (newRemaining <= 0L) {
            onSoftRecoveryTimeout()
            return
        }

        // Reports progress with the elapsed whole seconds.
        if (currentState != VpnState.DEGRADED && currentState != VpnState.IDLE) {
            updateState(VpnState.RECONNECTING, "Восстановление подключения (${newElapsed / 1000}")
        }
        // The next step waits 500..2500 ms, and never past the end of the window when more than
        // 500 ms remain.
        val nextDelayMs = Math.min(2500L, Math.max(500L, newRemaining))
        reconnectLoopTask?.cancel(false)
        reconnectLoopTask = lifecycle.schedule({
            if (currentState != VpnState.DEGRADED && currentState != VpnState.IDLE) {
                scheduleSoftRecoveryAttempt()
            }
        }, nextDelayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Closes the recovery window. Strict mode reports ERROR and schedules nothing, and the way out
     * is ACTION_RETRY, which accepts ERROR. Otherwise the TUN is closed, DEGRADED is reported and
     * the first background retry is scheduled.
     */
    private fun onSoftRecoveryTimeout() {
        Log.w(TAG, "Soft recovery timeout (60s) reached! strictMode=$strictMode")
        ServiceLogBuffer.log(TAG, "Soft recovery timeout reached (strictMode=$strictMode)")
        reconnectStartedAt = 0L
        connectedSince = 0L
        reconnectLoopTask?.cancel(false); reconnectLoopTask = null

        if (strictMode) {
            // STRICT MODE: keep the core and the TUN interface in place.
            // Do NOT call stopCoreAndTunnel() or closeTunInterface()
            updateState(VpnState.ERROR, "Защищённое подключение разорвано (строгая защита)")
            promoteToForeground(buildNotification("Защищённое подключение разорвано"))
            return
        }

        // DEGRADED MODE (default)
        // Stop Xray and close the TUN descriptor so traffic goes direct
        stopCoreAndTunnel()
        // Closing the descriptor removes the VPN interface, so traffic uses the physical network
        // directly.
        closeTunInterface()

        updateState(VpnState.DEGRADED, "Защищённое подключение недоступно — трафик идёт напрямую")
        promoteToForeground(buildDegradedNotification())

        scheduleBackgroundRetry()
    }

    /**
     * Delay by attempt count: 0 gives 30 s, 1 gives 60 s, 2 gives 120 s, and 3 or more give 300 s.
     */
    private fun scheduleBackgroundRetry() {
        if (destroyed || cancelled.get() || currentInstance != this) return
        backgroundRetryTask?.cancel(false); backgroundRetryTask = null
        
        val idx = Math.min(degradedAttempts, BACKOFF_DELAYS_SEC.size - 1)
        val delaySec = BACKOFF_DELAYS_SEC[idx]
        
        Log.i(TAG, "Scheduling background retry attempt #${degradedAttempts + 1}${delaySec}")
        ServiceLogBuffer.log(TAG, "Background retry #${degradedAttempts + 1}${delaySec}")
        
        backgroundRetryTask = lifecycle.schedule({
            // Skipped if the state left DEGRADED before the delay ended.
            if (currentState == VpnState.DEGRADED) executeRetryAttempt()
        }, delaySec, TimeUnit.SECONDS)
    }

    /**
     * Cancels whatever is pending and retries at once. When a fatal error has cleared lastRequest,
     * executeRetryAttempt returns and the state stays unchanged.
     */
    private fun retryConnectionNow() {
        backgroundRetryTask?.cancel(false); backgroundRetryTask = null
        reconnectLoopTask?.cancel(false); reconnectLoopTask = null
        executeRetryAttempt()
    }

    /**
     * Reports RECONNECTING before calling startVpn. A failure inside therefore stops at
     * handleTunnelFailure's early return and comes back here, which raises the count, returns to
     * DEGRADED and schedules the next backoff.
     */
    private fun executeRetryAttempt() {
        if (destroyed || cancelled.get() || currentInstance != this) return
        Log.i(TAG, "Executing background retry attempt #${degradedAttempts + 1}")
        val request = lastRequest ?: return
        
        updateState(VpnState.RECONNECTING, "")
        promoteToForeground(buildNotification(""))

        try {
            startVpn(
                request.tunnel,
                request.status,
                request.url,
                request.node,
                request.json,
                latestStartId
            )
            if (currentState == VpnState.CONNECTED) {
                Log.i(TAG, "Background retry succeeded! Reconnected.")
                ServiceLogBuffer.log(TAG, "Background retry succeeded")
                degradedAttempts = 0
                return
            }
        } catch (e: Exception) {
            Log.w(TAG, "Retry attempt failed: ${e.javaClass.simpleName}")
        }

        // Retry failed -> set up next retry
        stopCoreAndTunnel()
        closeTunInterface()
        
        degradedAttempts++
        updateState(VpnState.DEGRADED, "Защищённое подключение недоступно — трафик идёт напрямую")
        promoteToForeground(buildDegradedNotification())
        scheduleBackgroundRetry()
    }

    /**
     * Request codes 0, 1 and 2 keep the launch, stop and retry PendingIntents apart. Code 1 with
     * the same stop Intent matches the one in buildNotification, so both notifications share it.
     */
    private fun buildDegradedNotification(): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val stopIntent = Intent(this, DortaFenVpnService::class.java).apply { action = ACTION_STOP }
        val stopPendingIntent = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stopAction = NotificationCompat.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "", stopPendingIntent).build()

        val retryIntent = Intent(this, DortaFenVpnService::class.java).apply { action = ACTION_RETRY }
        val retryPendingIntent = PendingIntent.getService(this, 2, retryIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val retryAction = NotificationCompat.Action.Builder(android.R.drawable.ic_menu_rotate, "", retryPendingIntent).build()

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("DortaFen")
            .setContentText("Защищённое подключение недоступно — трафик идёт напрямую")
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentIntent(pendingIntent)
            .addAction(retryAction)
            .addAction(stopAction)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Same exchange as probeOutboundTraffic, but every mismatch throws IllegalStateException,
     * which sends startVpn into its failure handling. timeoutMs bounds each read.
     */
    private fun verifyOutbound(timeoutMs: Int = 3000) {
        Socket().use {
            it.connect(InetSocketAddress("", SOCKS_PORT), 500)
            it.soTimeout = timeoutMs
            val input = DataInputStream(it.getInputStream()); val output = it.getOutputStream()
            output.write(SOCKS_GREETING); check(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 0) { "SOCKS negotiation failed" }
            output.write(SOCKS_CONNECT_PROBE)
            check(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 0) { "Selected outbound unavailable" }
            input.readUnsignedByte(); val atype = input.readUnsignedByte()
            val hostLen = when (atype) { 1 -> 4; 3 -> input.readUnsignedByte(); 4 -> 16; else -> throw IllegalStateException("Invalid SOCKS response") }
            input.readFully(ByteArray(hostLen + 2))
            output.write("HEAD / HTTP/1.1\r\nHost: one.one.one.one\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
            val response = ByteArray(5)
            input.readFully(response)
            check(String(response, Charsets.US_ASCII) == "HTTP/") { "Selected outbound health check failed" }
        }
    }

    /**
     * Requires HTTPS, and a failure here throws IllegalArgumentException, which startVpn treats as
     * non-retryable. The request goes through the chosen physical network with 15 s timeouts and
     * no redirects. A 3xx response is returned as it is.
     */
    private fun executeSubscriptionRequest(url: String): SubscriptionFetchResult {
        val requestUrl = URL(url)
        require(requestUrl.protocol == "https") { "Subscription requires HTTPS" }
        val network = underlyingNetwork ?: throw IllegalStateException("Нет физической сети")
        val connection = (network.openConnection(requestUrl) as HttpURLConnection)
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            // Do not follow redirects.
            connection.instanceFollowRedirects = false

            val hardwareIdProvider = AndroidHardwareIdProvider(this)

            // Advertise the version of the installed app.
            val appVersionName = try {
                // A null versionName is sent as ""; the default version is used only when the
                // package info cannot be read.
                packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            } catch (_: Exception) {
                SubscriptionHeaderConstants.DEFAULT_CLIENT_VERSION // Fallback only when the version cannot be read at all.
            }

            for ((k, v) in hardwareIdProvider.getSubscriptionHeaders(appVersionName)) {
                connection.setRequestProperty(k, v)
            }

            // Reading responseCode sends the request with the headers set above.
            val responseCode = connection.responseCode
            val statusHeader = connection.getHeaderField(SubscriptionHeaderConstants.HEADER_X_DORTAFEN_STATUS)
            // The status line arrives under a null key and is dropped; repeated headers keep their
            // first value.
            val headers = connection.headerFields
                .mapNotNull { (key, values) -> if (key != null && values.isNotEmpty()) key to values[0] else null }
                .toMap()
            // An unreadable body yields an empty payload.
            val payload = try {
                (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { it.readBytes() } ?: ByteArray(0)
            } catch (_: Exception) {
                ByteArray(0)
            }
            return SubscriptionFetchResult(responseCode, statusHeader, headers, payload)
        } finally {
            // Disconnects in every case, including when reading the response throws.
            connection.disconnect()
        }
    }

    /**
     * Converts the payload to a core config that listens on SOCKS_PORT. If no outbound carries the
     * selected node's tag, it throws IllegalStateException, so startVpn resolves "" and reports
     * the no-profile error. As a side effect it stores the bypass list from the response headers.
     */
    private fun processSubscriptionPayload(
        result: SubscriptionFetchResult,
        selectedNodeId: String,
    ): String {
        val configJson = Mobile.generateConfig(result.payload, SOCKS_PORT.toLong())
        // Make sure the selected outbound exists in the generated config.
        val json = JSONObject(configJson)
        // A config without an outbounds array throws JSONException here, which startVpn handles as
        // non-retryable.
        val outbounds = json.getJSONArray("outbounds")
        var selectedOutbound: JSONObject? = null
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.getJSONObject(i)
            if (ob.optString("tag") == selectedNodeId) {
                selectedOutbound = ob
                break
            }
        }
        check(selectedOutbound != null) { "Selected node is missing" }

        // Remember the bypass list advertised by the subscription headers.
        latestFetchedDisallowedApps = PerAppBypassPolicy.fromHeaders(
            result.headers,
        )

        return json.toString()
    }

    private fun fetchCoreConfig(url: String, selectedNodeId: String): String =
        fetchCoreConfigWithConfirmation(url, selectedNodeId, confirmIntervalMs = 10_000)

    /**
     * Acts on the trimmed, lowercased status header. Active needs HTTP 200. Expired or revoked is
     * checked by a second request after confirmIntervalMs: the same status throws, active with 200
     * is used, and anything else is a temporary failure. Limit and unavailable throw. Any other or
     * missing status needs 200. The wait blocks the lifecycle thread.
     */
    internal fun fetchCoreConfigWithConfirmation(
        subscriptionUrl: String,
        selectedNodeId: String,
        confirmIntervalMs: Long = 10_000L,
    ): String {
        val result = executeSubscriptionRequest(subscriptionUrl)
        val statusHeader = result.statusHeader?.trim()?.lowercase(Locale.ROOT)

        if (statusHeader == SubscriptionHeaderConstants.STATUS_ACTIVE) {
            check(result.responseCode == 200) { "Subscription request failed: HTTP ${result.responseCode}" }
            return processSubscriptionPayload(result, selectedNodeId)
        }

        if (statusHeader == SubscriptionHeaderConstants.STATUS_EXPIRED || statusHeader == SubscriptionHeaderConstants.STATUS_REVOKED) {
            // An interrupted wait restores the interrupt flag and goes on to the second request.
            if (confirmIntervalMs > 0) {
                try {
                    Thread.sleep(confirmIntervalMs)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }

            val confirmResult = executeSubscriptionRequest(subscriptionUrl)
            val confirmStatus = confirmResult.statusHeader?.trim()?.lowercase(Locale.ROOT)

            if (confirmStatus == statusHeader) {
                when (statusHeader) {
                    SubscriptionHeaderConstants.STATUS_EXPIRED -> throw SubscriptionExpiredException("Подписка истекла — продлите в боте")
                    SubscriptionHeaderConstants.STATUS_REVOKED -> throw SubscriptionRevokedException("Ссылка подписки сменилась — обновите подписку в приложении (кнопка «Приложение DortaFen» в боте)")
                }
            } else if (confirmStatus == SubscriptionHeaderConstants.STATUS_ACTIVE && confirmResult.responseCode == 200) {
                return processSubscriptionPayload(confirmResult, selectedNodeId)
            } else {
                throw SubscriptionUnavailableException("Временная ошибка: подтверждение статуса подписки не получено")
            }
        }

        if (statusHeader == SubscriptionHeaderConstants.STATUS_LIMIT) {
            throw SubscriptionLimitException("Лимит устройств занят. Отключите старое устройство в боте или обратитесь в поддержку")
        }

        if (statusHeader == SubscriptionHeaderConstants.STATUS_UNAVAILABLE) {
            throw SubscriptionUnavailableException("Временная ошибка: сервис временно недоступен")
        }

        // Responses without X-DortaFen-Status or with other status values:
        check(result.responseCode == 200) { "Subscription request failed: HTTP ${result.responseCode}" }
        return processSubscriptionPayload(result, selectedNodeId)
    }

    /**
     * On U and later the system-exempted foreground type is passed explicitly.
     */
    private fun promoteToForeground(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
    /**
     * Removes the notification along with the foreground state.
     */
    private fun demoteFromForeground() = stopForeground(STOP_FOREGROUND_REMOVE)

    /**
     * Low importance with no badge, lights or vibration; channels exist only on O and later.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
                description = NOTIFICATION_CHANNEL_DESC
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
            }
            val mgr = getSystemService(NotificationManager::class.java)
            mgr?.createNotificationChannel(channel)
        }
    }

    /**
     * The chronometer counts from connectedSince only while connected; every other state shows no
     * time.
     */
    private fun buildNotification(statusText: String): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: Intent(this, MainActivity::class.java)
        val pending = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = Intent(this, DortaFenVpnService::class.java).apply { action = ACTION_STOP }
        val stopPend = PendingIntent.getService(this, 1, stop, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val action = NotificationCompat.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "", stopPend).build()
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setContentTitle("DortaFen").setContentText(statusText)
            .setSmallIcon(R.drawable.ic_vpn_notification).setContentIntent(pending).addAction(action).setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW).setCategory(NotificationCompat.CATEGORY_SERVICE)

        if (currentState == VpnState.CONNECTED && connectedSince > 0) {
            builder.setUsesChronometer(true)
            builder.setWhen(connectedSince)
            builder.setShowWhen(true)
        } else {
            builder.setUsesChronometer(false)
            builder.setShowWhen(false)
        }

        return builder.build()
    }

    /**
     * Any failure, not only an unknown name, counts as not installed.
     */
    fun isPackageInstalled(pkg: String): Boolean {
        try {
            val pm = packageManager ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
            }
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        } catch (e: Exception) {
            Log.d(TAG, "Error checking package $pkg: ${e.message}")
            return false
        }
    }

    /**
     * Registered once per instance. An install or removal matters only when the package is in
     * activeDisallowedConfig, and the reaction runs on the lifecycle thread. On T and later the
     * overload that takes an export flag is used.
     */
    private fun registerPackageReceiver() {
        if (packageReceiver != null) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        packageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // For a package broadcast the scheme-specific part of the data URI is the package
                // name.
                val packageName = intent?.data?.schemeSpecificPart
                if (packageName.isNullOrBlank()) return
                lifecycle.execute {
                    if (activeDisallowedConfig.contains(packageName)) {
                        Log.i(TAG, "Bypass package $packageName changed, checking tunnel recreation")
                        applyDisallowedApplications(activeDisallowedConfig)
                    }
                }
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(packageReceiver, filter)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register package receiver: ${e.message}")
        }
    }

    /**
     * The field is cleared even when unregistering throws.
     */
    private fun unregisterPackageReceiver() {
        packageReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
                Log.d(TAG, "Failed to unregister package receiver: ${e.message}")
            }
        }
        packageReceiver = null
    }

    /**
     * Filters out invalid names on the caller's thread, then queues the update so it runs in order
     * with startVpn.
     */
    fun recreateTunnelIfDisallowedChanged(newDisallowed: List<String>) {
        // Validate package names
        val validNew = newDisallowed.filter { isValidPackageName(it) }
        lifecycle.execute {
            applyDisallowedApplications(validNew)
        }
    }

    /**
     * Stores the requested list even without a saved request. With one, it rewrites the request's
     * tunnel config and rebuilds the tunnel only while connected and when the installed set
     * differs from what was applied. For example, applied {a, b} and requested [a] rebuilds with
     * [a].
     */
    private fun applyDisallowedApplications(validNew: List<String>) {
        if (currentInstance != this) return
        
        // The requested set, narrowed to installed packages
        val installedDisallowed = validNew.filter { isPackageInstalled(it) }.toSet()
        
        // Save desired configuration
        activeDisallowedConfig = validNew
        
        val request = lastRequest ?: return
        
        // Replace saved config
        val updatedTunnelConfig = request.tunnel.copy(disallowedApplications = validNew)
        lastRequest = request.copy(tunnel = updatedTunnelConfig)
        
        if (currentState == VpnState.CONNECTED && installedDisallowed != appliedDisallowedApps) {
            Log.i(TAG, "Disallowed applications changed; recreating tunnel")
            ServiceLogBuffer.log(TAG, "Disallowed applications changed, recreating tunnel")
            // A full non-handover start with the replayed config and node, so a failure here goes
            // through normal soft recovery.
            startVpn(
                updatedTunnelConfig,
                request.status,
                request.url,
                request.node,
                request.json,
                latestStartId
            )
        }
    }

    /**
     * Only the disallowedApplications array is read. A parse error is logged and leaves the tunnel
     * unchanged.
     */
    fun onProfileCacheUpdated(profileJsonStr: String) {
        try {
            val json = JSONObject(profileJsonStr)
            val configDisallowed = mutableListOf<String>()
            val arr = json.optJSONArray("disallowedApplications")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val pkg = arr.optString(i).trim()
                    if (pkg.isNotBlank() && isValidPackageName(pkg)) {
                        configDisallowed.add(pkg)
                    }
                }
            }
            recreateTunnelIfDisallowedChanged(configDisallowed)
        } catch (e: Exception) {
            Log.w(TAG, "Error in onProfileCacheUpdated: ${e.message}")
        }
    }
}
