package dev.dortafen.dortafen_client.bridge

import android.content.Context

/**
 * Bridge contract for VPN control. Defaults describe a controller with no retry, no lockdown,
 * strict mode or auto-connect support, and no connection timestamp.
 */
interface VpnController {
    /**
     * Starts the VPN tunnel with the provided parameters.
     * Returns true if dispatching was successful.
     */
    fun startVpn(
        context: Context,
        subscriptionUrl: String,
        selectedNodeId: String,
        coreConfigJson: String,
        disallowedApplications: List<String> = emptyList()
    ): Boolean

    /**
     * Stops the VPN tunnel.
     * Returns true if dispatching was successful.
     */
    fun stopVpn(context: Context): Boolean

    /**
     * Retries the VPN tunnel.
     * Returns true if dispatching was successful.
     */
    fun retryVpn(context: Context): Boolean {
        // The default reports that nothing was dispatched.
        return false
    }

    /**
     * Synchronously returns the current VPN connection status.
     */
    fun getVpnStatus(): VpnState

    /**
     * Synchronously returns the timestamp (epoch millis) when the current
     * connection was established, or null if not connected.
     */
    fun getConnectedSince(): Long? {
        // The default never reports a connection time.
        return null
    }

    /**
     * Returns true if the kill-switch (Always-On VPN / Lockdown) is active.
     */
    fun isLockdownEnabled(context: Context): Boolean {
        // The default always reports the kill-switch as inactive.
        return false
    }

    /**
     * Enables or disables maximum strict kill-switch mode.
     */
    fun setStrictMode(context: Context, enabled: Boolean) {
    }

    /**
     * Returns true if strict kill-switch mode is active.
     */
    fun getStrictMode(context: Context): Boolean {
        // The default always reports strict mode as off and ignores the setter.
        return false
    }

    /**
     * Enables or disables auto-connect.
     */
    fun setAutoConnect(context: Context, enabled: Boolean) {
    }

    /**
     * Returns true if auto-connect is enabled.
     */
    fun getAutoConnect(context: Context): Boolean {
        // The default always reports auto-connect as off and ignores the setter.
        return false
    }

    /**
     * Gets a snapshot of the most recent VPN event state.
     */
    fun getCurrentEvent(): VpnEvent {
        // The default snapshot carries no message, and its flags are false.
        return VpnEvent(
            state = getVpnStatus(),
            connectedSince = getConnectedSince()
        )
    }

    /**
     * Prepares the Android VPN system, requesting permissions if needed.
     */
    fun prepareVpn(context: Context): VpnPrepareResult

    /**
     * Registers a listener that fires on every VPN state change, including lockdown/strict flag updates.
     */
    fun addStateListener(listener: (VpnEvent) -> Unit)

    /**
     * Removes a previously registered state listener.
     */
    fun removeStateListener(listener: (VpnEvent) -> Unit)
}
