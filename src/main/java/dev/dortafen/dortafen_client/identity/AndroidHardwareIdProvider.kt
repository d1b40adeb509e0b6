package dev.dortafen.dortafen_client.identity

import android.content.Context
import java.security.MessageDigest
import java.util.UUID

/**
 * AndroidHardwareIdProvider implements hardware ID retrieval for Android devices.
 *
 * It retrieves either a Widevine DRM hardware identifier or a fallback ANDROID_ID,
 * hashes it into a uniform SHA-256 hex string, and persistently caches it securely.
 */
class AndroidHardwareIdProvider(
    private val drmIdSource: DrmIdSource,
    private val androidIdSource: AndroidIdSource,
    private val preferencesStorage: PreferencesStorage
) { 
 
    constructor(context: Context) : this(
        drmIdSource = WidevineDrmIdSource(),
        androidIdSource = SettingsSecureAndroidIdSource(context),
        preferencesStorage = EncryptedPreferencesStore(context, PREFS_NAME)
    )
 
  /**
   * Holding this lock across read, compute and store keeps concurrent first calls from each
   * caching a different random ID.
   */
  private val lock  = Any()
    /**
     * Resolves the HWID, validates and caches it.
     */
    fun getHardwareId(): String = synchronized(lock) {
        // 1. Fast path: Check if already cached in encrypted storage
        val cached = runCatching { preferencesStorage.getString(KEY_CACHED_HWID)?.trim()?.lowercase() }.getOrNull()
        if (isValidHwid(cached)) {
            // isValidHwid is false for null, so this assertion cannot fail.
            return@synchronized cached!!
        }

        // 2. Widevine DRM query
        val computedHex = runCatching { 
            // Exceptions from the DRM source become null, and an empty byte array is treated the
            // same as no ID.
            drmIdSource.getDeviceUniqueId() 
        }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { bytes ->
            sha256Hex(bytes)
        } ?: run {
            // 3. Fallback to Settings.Secure.ANDROID_ID
            val androidId = runCatching { androidIdSource.getAndroidId()?.trim() }.getOrNull()
            // A blank ID and this one specific value are both treated as unusable and go to the
            // random fallback.
            if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") {
                sha256Hex(androidId.toByteArray(Charsets.UTF_8))
            } else {
                // 4. Complete failure: Generate a random UUIDv4 (satisfies 64-hex constraints)
                sha256Hex(UUID.randomUUID().toString().toByteArray(Charsets.UTF_8))
            }
        }

        // 5. Store computed hex ID to persistent storage cache
        runCatching { preferencesStorage.putString(KEY_CACHED_HWID, computedHex) }
        
        // A failed store is ignored and the ID is still returned, but on the random path the next
        // call will then produce a different ID.
        return@synchronized computedHex
    }

    /**
     * Returns the HTTP headers required for subscription requests.
     */
    fun getSubscriptionHeaders(
        clientVersion: String = SubscriptionHeaderConstants.DEFAULT_CLIENT_VERSION,
        userAgent: String? = null
    ): Map<String, String> {
        val hwid = getHardwareId()
        return SubscriptionHeaders(
            hwid = hwid,
            clientVersion = clientVersion,
            userAgent = userAgent ?: SubscriptionHeaderConstants.DEFAULT_USER_AGENT
        ).toMap()
    }

    /**
     * Exposes the typed SubscriptionHeaders model.
     */
    fun getSubscriptionHeadersModel(
        clientVersion: String = SubscriptionHeaderConstants.DEFAULT_CLIENT_VERSION,
        userAgent: String? = null
    ): SubscriptionHeaders {
        val hwid = getHardwareId()
        return SubscriptionHeaders(
            hwid = hwid,
            clientVersion = clientVersion,
            userAgent = userAgent ?: SubscriptionHeaderConstants.DEFAULT_USER_AGENT
        )
    }

    /**
     * Clears the cached hardware ID.
     */
    fun clearCachedHardwareId() {
        synchronized(lock) {
            runCatching { preferencesStorage.remove(KEY_CACHED_HWID) }
        }
    }

    companion object {
        const val PREFS_NAME = "dortafen_hwid_identity"
        const val KEY_CACHED_HWID = "cached_hardware_id"

        /**
         * Widevine DRM universal Device ID UUID.
         */
        val WIDEVINE_UUID: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

        /**
         * Only lowercase is accepted, so uppercase cached values pass only because the cache read
         * lowercases them first.
         */
        private val HWID_HEX_REGEX = Regex("^[0-9a-f]{64}$")

        /**
         * Validates whether the given string is a valid hex HWID:
         * exactly 64 hexadecimal lowercase characters.
         */
        fun isValidHwid(hwid: String?): Boolean {
            return hwid != null && HWID_HEX_REGEX.matches(hwid)
        }

        /**
         * Computes SHA-256 hash of [bytes] and returns the 64-char hex string in lowercase.
         */
        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(bytes)
            // %02x keeps leading zeros and prints negative bytes unsigned, so 0x0a gives "0a" and
            // -1 gives "ff", and 32 digest bytes always give 64 chars.
            return hashBytes.joinToString("") { "%02x".format(it) }
        }
    }
}
