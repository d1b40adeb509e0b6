/*
 * Holds whether VPN permission is already granted, plus an optional intent.
 */
package dev.dortafen.dortafen_client.bridge

import android.content.Intent

data class VpnPrepareResult(
    val isPrepared: Boolean,
    val intent: Intent? = null
)
