/*
 * Reads a device unique ID from a MediaDrm session opened with the Widevine scheme UUID, using an
 * injectable factory to create the session.
 */
package dev.dortafen.dortafen_client.identity

import android.media.MediaDrm
import java.util.UUID

/**
 * Reads the Widevine device unique ID via MediaDrm; returns null if Widevine is unavailable.
 */
class WidevineDrmIdSource(
    private val drmFactory: (UUID) -> MediaDrm = { MediaDrm(it) }
) : DrmIdSource {

    override fun getDeviceUniqueId(): ByteArray? {
        var drm: MediaDrm? = null
        return try {
            // The session is assigned inside the try so that finally can release it even when the
            // property read throws. If the factory throws, drm stays null and nothing is released.
            drm = drmFactory(AndroidHardwareIdProvider.WIDEVINE_UUID)
            val id = drm.getPropertyByteArray("deviceUniqueId")
            // An empty ID is treated the same as no ID.
            if (id.isNotEmpty()) id else null
        } catch (_: Exception) {
            null
        } finally {
            try {
                drm?.release()
            } catch (_: Exception) {
            }
        }
    }

}
