package dev.dortafen.dortafen_client.storage

import android.content.Context
import dev.dortafen.dortafen_client.vpn.DortaFenVpnService
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Keeps the profile that Dart caches (url, selectedNodeId, cleanXrayConfig, nodes,
 * disallowedApplications) as one JSON file in the no-backup files directory, so the service and
 * the update receiver can start a tunnel without the Dart side.
 */
object ProfileCacheBridge {
    const val CHANNEL_NAME = "dev.dortafen/profile_cache"
    private const val FILE_NAME = "profile_cache.json"

    fun registerWith(context: Context, messenger: BinaryMessenger) {
        val appContext = context.applicationContext
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "save" -> {
                        val json = call.arguments as? String
                        if (json.isNullOrBlank()) {
                            result.error("INVALID_ARGUMENT", "Profile JSON is required", null)
                        } else {
                            file(appContext).writeText(json)
                            // A running service applies a changed bypass list at once.
                            DortaFenVpnService.currentInstance?.onProfileCacheUpdated(json)
                            result.success(true)
                        }
                    }
                    "read" -> result.success(read(appContext))
                    // The user logged out: nothing is left to restore a tunnel from.
                    "clear" -> result.success(!file(appContext).exists() || file(appContext).delete())
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("PROFILE_CACHE_FAILED", e.message, null)
            }
        }
    }

    /** The stored profile JSON, or null when none is cached. */
    fun read(context: Context): String? = file(context).takeIf { it.isFile }?.readText()

    private fun file(context: Context) = File(context.noBackupFilesDir, FILE_NAME)
}
