package dev.dortafen.dortafen_client.identity

/**
 * Interface for Android ID Source.
 */
interface AndroidIdSource {
    /**
     * Fetches the ANDROID_ID of the device. Returns null if unavailable.
     */
    fun getAndroidId(): String?
}
