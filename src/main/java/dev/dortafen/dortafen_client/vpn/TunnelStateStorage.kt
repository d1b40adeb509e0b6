/*
 * Persists the tunnel's desired on/off flag in a private SharedPreferences file, writing it under
 * both its own key and DortaFenVpnService.KEY_WAS_CONNECTED and reading either one. Each operation
 * has a Context overload that opens the prefs and delegates to a SharedPreferences overload. Both
 * overloads catch every Throwable and return false or the caller's default, so no exception
 * escapes. Writes use commit, so each returned Boolean reports the synchronous write result.
 * shouldRestore combines the pending-update flag, the stored desired state and the auto-connect
 * setting.
 */
package dev.dortafen.dortafen_client.vpn

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object TunnelStateStorage {
    const val PREF_NAME = "dortafen_vpn_prefs"
    const val KEY_DESIRED_STATE = "desired_state"
    const val KEY_PENDING_UPDATE_RESTORE = "pending_update_restore"
    
    private const val TAG = "TunnelStateStorage"

    /**
     * Any Throwable thrown by Log is dropped, so a logging failure never turns a successful write
     * into a false result.
     */
    private fun safeLogI(tag: String, msg: String) {
        try {
            Log.i(tag, msg)
        } catch (e: Throwable) {
            // Logging failures are ignored
        }
    }

    private fun safeLogE(tag: String, msg: String, tr: Throwable? = null) {
        try {
            Log.e(tag, msg, tr)
        } catch (e: Throwable) {
            // Logging failures are ignored
        }
    }

    /**
     * Opens the MODE_PRIVATE file named PREF_NAME, and every Context overload reaches storage
     * through this method.
     */
    fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun setDesiredState(context: Context, enabled: Boolean): Boolean {
        return try {
            setDesiredState(getPrefs(context), enabled)
        } catch (e: Throwable) {
            safeLogE(TAG, "Failed to get prefs for setDesiredState: ${e.message}", e)
            false
        }
    }

    /**
     * Both keys get the same value and the pending-restore flag is removed, all in one edit, so
     * they commit together. For example, enabled=false leaves desired=false and wasConnected=false
     * with no pending key. The method returns the commit result, or false on an exception.
     */
    fun setDesiredState(prefs: SharedPreferences, enabled: Boolean): Boolean {
        return try {
            val success = prefs.edit()
                .putBoolean(KEY_DESIRED_STATE, enabled)
                .putBoolean(DortaFenVpnService.KEY_WAS_CONNECTED, enabled)
                .remove(KEY_PENDING_UPDATE_RESTORE)
                .commit() // Synchronous commit
            safeLogI(TAG, "Saved desired state: enabled=$enabled (commit success=$success)")
            success
        } catch (e: Throwable) {
            safeLogE(TAG, "Failed to save desired state: ${e.message}", e)
            false
        }
    }

    fun hasDesiredState(context: Context): Boolean {
        return try { hasDesiredState(getPrefs(context)) } catch (e: Throwable) { false }
    }

    /**
     * Returns true when either key exists, which covers data that holds only KEY_WAS_CONNECTED.
     */
    fun hasDesiredState(prefs: SharedPreferences): Boolean {
        return try {
            prefs.contains(KEY_DESIRED_STATE) || prefs.contains(DortaFenVpnService.KEY_WAS_CONNECTED)
        } catch (e: Throwable) {
            false
        }
    }

    fun getDesiredState(context: Context, default: Boolean = false): Boolean {
        return try { getDesiredState(getPrefs(context), default) } catch (e: Throwable) { default }
    }

    /**
     * KEY_DESIRED_STATE takes precedence, then KEY_WAS_CONNECTED, then the default. For example,
     * if only wasConnected=true is stored, the result is true even when the default is false.
     */
    fun getDesiredState(prefs: SharedPreferences, default: Boolean = false): Boolean {
        return try {
            if (prefs.contains(KEY_DESIRED_STATE)) {
                prefs.getBoolean(KEY_DESIRED_STATE, default)
            } else if (prefs.contains(DortaFenVpnService.KEY_WAS_CONNECTED)) {
                prefs.getBoolean(DortaFenVpnService.KEY_WAS_CONNECTED, default)
            } else {
                default
            }
        } catch (e: Throwable) {
            default
        }
    }

    /**
     * Returns true if any one of the three sources is set. For example, pending=false, no desired
     * key and auto-connect=true gives true. Any exception gives false.
     */
    fun shouldRestore(prefs: SharedPreferences): Boolean {
        return try {
            val pending = isPendingUpdateRestore(prefs)
            val desired = if (hasDesiredState(prefs)) getDesiredState(prefs) else false
            val auto = prefs.getBoolean(DortaFenVpnService.KEY_AUTO_CONNECT, false)
            pending || desired || auto
        } catch (e: Throwable) {
            false
        }
    }

    fun shouldRestore(context: Context): Boolean {
        return try { shouldRestore(getPrefs(context)) } catch (e: Throwable) { false }
    }

    /**
     * Writes only the pending flag. Both setDesiredState and clearDesiredState remove it again.
     */
    fun setPendingUpdateRestore(prefs: SharedPreferences, pending: Boolean): Boolean {
        return try {
            prefs.edit().putBoolean(KEY_PENDING_UPDATE_RESTORE, pending).commit()
        } catch (e: Throwable) {
            false
        }
    }

    fun setPendingUpdateRestore(context: Context, pending: Boolean): Boolean {
        return try { setPendingUpdateRestore(getPrefs(context), pending) } catch (e: Throwable) { false }
    }

    fun isPendingUpdateRestore(prefs: SharedPreferences): Boolean {
        return try {
            prefs.getBoolean(KEY_PENDING_UPDATE_RESTORE, false)
        } catch (e: Throwable) {
            false
        }
    }

    fun isPendingUpdateRestore(context: Context): Boolean {
        return try { isPendingUpdateRestore(getPrefs(context)) } catch (e: Throwable) { false }
    }

    fun clearDesiredState(context: Context): Boolean {
        return try { clearDesiredState(getPrefs(context)) } catch (e: Throwable) { false }
    }

    /**
     * Removes all three keys in one commit. Afterwards hasDesiredState is false and
     * getDesiredState returns the caller's default.
     */
    fun clearDesiredState(prefs: SharedPreferences): Boolean {
        return try {
            prefs.edit()
                .remove(KEY_DESIRED_STATE)
                .remove(DortaFenVpnService.KEY_WAS_CONNECTED)
                .remove(KEY_PENDING_UPDATE_RESTORE)
                .commit()
        } catch (e: Throwable) {
            false
        }
    }
}
