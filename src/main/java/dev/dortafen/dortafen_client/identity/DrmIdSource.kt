package dev.dortafen.dortafen_client.identity

/**
 * Interface for Widevine DRM unique identifier retrieval.
 */
interface DrmIdSource {
    /**
     * Reads the raw device unique ID bytes.
     * Returns null if unavailable.
     */
    fun getDeviceUniqueId(): ByteArray?
}
