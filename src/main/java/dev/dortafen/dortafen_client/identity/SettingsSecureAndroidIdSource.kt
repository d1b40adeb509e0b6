/*
 * Supplies the device's Android ID by reading it from the secure settings through the context's
 * content resolver.
 */
package dev.dortafen.dortafen_client.identity

import android.content.Context
import android.provider.Settings

/**
 * Reads Settings.Secure.ANDROID_ID.
 */
class SettingsSecureAndroidIdSource(private val context: Context) : AndroidIdSource {
    override fun getAndroidId(): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
