/*
 * Exercises AndroidHardwareIdProvider through plain functions driven by main, with no test
 * framework. Each scenario builds a provider from two counting fake sources and an in-memory
 * store, calls getHardwareId, and asserts with check, which throws IllegalStateException on the
 * first mismatch. The fakes count every query, so a test can prove which step produced the ID: the
 * cached value, the DRM bytes, ANDROID_ID or a random UUID. Repeated calls on the same provider
 * confirm that the first computed value is written to the store and served from it afterwards.
 */
package dev.dortafen.dortafen_client.identity

/**
 * Thorough tests/verification for AndroidHardwareIdProvider.
 */
object AndroidHardwareIdTest {
    /**
     * Compares the provider's constant against the same literal in lowercase text form, so any
     * edit to the constant fails here.
     */
    fun testWidevineUuid() {
        val expectedUuid = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"
        val actualUuid = AndroidHardwareIdProvider.WIDEVINE_UUID.toString().lowercase()
        check(actualUuid == expectedUuid) {
            "Widevine UUID mismatch: expected $expectedUuid, got $actualUuid"
        }
        println("  [PASS] testWidevineUuid: UUID is $expectedUuid")
    }

    fun testWidevineSuccessAndStability() {
        // Ten arbitrary bytes; the provider hashes them with the same sha256Hex, so the expected
        // value is computed here rather than written out.
        val drmBytes = byteArrayOf(0x01, 0x02, 0x03, 0x04, 0x0A, 0x0B, 0x0C, 0x0D, 0x7E, 0x7F)
        val expectedHwid = AndroidHardwareIdProvider.sha256Hex(drmBytes)

        val drmSource = CountingDrmSource(resultBytes = drmBytes)
        // A non-null ID is supplied so that a zero call count proves the DRM result skipped the
        // fallback, not that the ID was missing.
        val androidIdSource = CountingAndroidIdSource(resultId = "ignored_android_id")
        val preferencesStorage = InMemoryPreferencesStore()

        val provider = AndroidHardwareIdProvider(
            drmIdSource = drmSource,
            androidIdSource = androidIdSource,
            preferencesStorage = preferencesStorage
        )

        // 1. First call computes and saves to storage
        val firstCall = provider.getHardwareId()
        check(firstCall == expectedHwid) { "HWID does not match expected SHA-256: expected $expectedHwid, got $firstCall" }
        check(firstCall.length == 64) { "HWID length must be 64, got ${firstCall.length}" }
        check(AndroidHardwareIdProvider.isValidHwid(firstCall)) { "HWID must match 64 hex regex, got $firstCall" }
        check(drmSource.callCount == 1) { "DRM source should be called once on first call, got ${drmSource.callCount}" }
        check(androidIdSource.callCount == 0) { "Android ID source should not be called when Widevine succeeds" }

        // 2. Stability: Subsequent calls must return exactly the same HWID and use the cache
        for (i in 2..20) {
            val call = provider.getHardwareId()
            check(call == firstCall) { "HWID stability violation on iteration $i: expected $firstCall, got $call" }
        }
        // After the first call the store holds a 64-char lowercase hex string, which passes
        // isValidHwid, so calls 2 through 20 take the cache path and the DRM count stays at one.
        check(drmSource.callCount == 1) { "DRM source must NOT be called on repeated invocations (cached)" }

        println("  [PASS] testWidevineSuccessAndStability: 64-hex format verified, stable across 20 calls")
    }

    fun testAndroidIdFallbackAndStability() {
        // A 16-character ID that is non-empty and differs from the one value the provider rejects,
        // so its UTF-8 bytes are hashed directly.
        val androidIdStr = "8a2f4c9103e5bd72"
        val expectedHwid = AndroidHardwareIdProvider.sha256Hex(androidIdStr.toByteArray(Charsets.UTF_8))

        // The provider's runCatching swallows this exception and turns the DRM result into null,
        // which sends control to the ANDROID_ID step.
        val drmSource = CountingDrmSource(shouldThrow = true) // DRM fails
        val androidIdSource = CountingAndroidIdSource(resultId = androidIdStr)
        val preferencesStorage = InMemoryPreferencesStore()

        val provider = AndroidHardwareIdProvider(
            drmIdSource = drmSource,
            androidIdSource = androidIdSource,
            preferencesStorage = preferencesStorage
        )

        val firstCall = provider.getHardwareId()
        check(firstCall == expectedHwid) { "Fallback HWID mismatch: expected $expectedHwid, got $firstCall" }
        check(firstCall.length == 64) { "Fallback HWID length must be 64, got ${firstCall.length}" }
        check(AndroidHardwareIdProvider.isValidHwid(firstCall)) { "Fallback HWID must match 64 hex format: $firstCall" }

        // Stability check
        for (i in 2..20) {
            val call = provider.getHardwareId()
            check(call == firstCall) { "Fallback HWID stability failure on iteration $i: $call != $firstCall" }
        }

        println("  [PASS] testAndroidIdFallbackAndStability: fallback to Settings.Secure.ANDROID_ID verified")
    }

    fun testCompleteFallbackAndStability() {
        val drmSource = CountingDrmSource(shouldThrow = true) // DRM fails
        // With both sources throwing, the only path left is hashing a random UUID string, so no
        // exact value can be expected and only the format is checked.
        val androidIdSource = CountingAndroidIdSource(shouldThrow = true) // ANDROID_ID fails
        val preferencesStorage = InMemoryPreferencesStore()

        val provider = AndroidHardwareIdProvider(
            drmIdSource = drmSource,
            androidIdSource = androidIdSource,
            preferencesStorage = preferencesStorage
        )

        val firstCall = provider.getHardwareId()
        check(firstCall.length == 64) { "Ultimate fallback HWID length must be 64, got ${firstCall.length}" }
        check(AndroidHardwareIdProvider.isValidHwid(firstCall)) { "Ultimate fallback HWID must be valid 64 hex chars: $firstCall" }

        // Stability check for random UUID fallback! It must be saved to cache, so it remains stable across calls!
        for (i in 2..20) {
            val call = provider.getHardwareId()
            check(call == firstCall) { "Ultimate fallback HWID must remain stable via cache: $call != $firstCall" }
        }

        println("  [PASS] testCompleteFallbackAndStability: random UUID fallback is stable across repeated calls")
    }

    fun testPreCachedHwidRead() {
        // Sixty-four 'a' characters match the ^[0-9a-f]{64}$ regex and are unchanged by trim and
        // lowercase, so the stored value is returned as is.
        val storedHwid = "a".repeat(64)
        val preferencesStorage = InMemoryPreferencesStore()
        preferencesStorage.putString(AndroidHardwareIdProvider.KEY_CACHED_HWID, storedHwid)

        // Both sources throw, so falling past the cache would yield a random hash and fail the
        // equality check; the zero counts confirm neither source was touched.
        val drmSource = CountingDrmSource(shouldThrow = true)
        val androidIdSource = CountingAndroidIdSource(shouldThrow = true)

        val provider = AndroidHardwareIdProvider(
            drmIdSource = drmSource,
            androidIdSource = androidIdSource,
            preferencesStorage = preferencesStorage
        )

        val hwid = provider.getHardwareId()
        check(hwid == storedHwid) { "Expected pre-cached HWID $storedHwid, got $hwid" }
        check(drmSource.callCount == 0) { "DRM source should not be queried when cache is valid" }
        check(androidIdSource.callCount == 0) { "Android ID source should not be queried when cache is valid" }

        println("  [PASS] testPreCachedHwidRead: cache hit verified")
    }

    fun testSubscriptionHeaders() {
        val drmBytes = byteArrayOf(0x55, 0x66, 0x77, 0x88.toByte())
        val drmSource = CountingDrmSource(resultBytes = drmBytes)
        // No ID is configured, but the DRM bytes succeed, so the null ANDROID_ID is never reached.
        val androidIdSource = CountingAndroidIdSource()
        val preferencesStorage = InMemoryPreferencesStore()

        val provider = AndroidHardwareIdProvider(
            drmIdSource = drmSource,
            androidIdSource = androidIdSource,
            preferencesStorage = preferencesStorage
        )

        val hwid = provider.getHardwareId()
        // Explicit values replace both defaults; the expected client header "android/0.3.5" shows
        // the version is prefixed with the platform.
        val headers = provider.getSubscriptionHeaders(clientVersion = "0.3.5", userAgent = "Happ/2.5.0 (Android 14; Pixel 8)")

        // getSubscriptionHeaders calls getHardwareId again, which hits the cache, so the header
        // must equal the earlier result.
        check(headers["x-hwid"] == hwid) { "Header x-hwid mismatch" }
        check(headers["x-device-os"] == "Android") { "Header x-device-os must be 'Android'" }
        check(headers["X-DortaFen-Client"] == "android/0.3.5") { "Header X-DortaFen-Client mismatch: ${headers["X-DortaFen-Client"]}" }
        check(headers["User-Agent"] == "Happ/2.5.0 (Android 14; Pixel 8)") { "Header User-Agent mismatch" }
        check(headers["Accept"] == "application/json, text/plain, */*") { "Header Accept mismatch" }

        println("  [PASS] testSubscriptionHeaders: header fields and values strictly conform to contract")
    }

    fun testConsecutiveStressCalls() {
        val drmSource = CountingDrmSource(resultBytes = byteArrayOf(0x42, 0x24, 0x12, 0x21))
        val androidIdSource = CountingAndroidIdSource(resultId = "stress_test")
        val preferencesStorage = InMemoryPreferencesStore()

        val provider = AndroidHardwareIdProvider(drmSource, androidIdSource, preferencesStorage)

        val firstCall = provider.getHardwareId()

        // Perform 100 consecutive calls to ensure atomic consistency and no state drift
        for (i in 1..100) {
            // The calls run one after another on a single thread; after the first, each one reads
            // the cached value.
            val call = provider.getHardwareId()
            check(call == firstCall) { "Inconsistency at iteration $i: $call != $firstCall" }
        }
        check(AndroidHardwareIdProvider.isValidHwid(firstCall)) { "Invalid HWID format: $firstCall" }

        println("  [PASS] testConsecutiveStressCalls: 100 consecutive calls consistent and valid")
    }

    /**
     * Runs the seven scenarios in a fixed order; a failed check throws out of this function, so
     * later scenarios are skipped and the closing banner is not printed.
     */
    fun runAllTests(): Boolean {
        println("=== Running AndroidHardwareIdProvider Unit Tests ===")
        testWidevineUuid()
        testWidevineSuccessAndStability()
        testAndroidIdFallbackAndStability()
        testCompleteFallbackAndStability()
        testPreCachedHwidRead()
        testSubscriptionHeaders()
        testConsecutiveStressCalls()
        println("=== All 7 AndroidHardwareIdProvider Unit Tests PASSED ===")
        return true
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val success = runAllTests()
        if (!success) {
            System.exit(1)
        }
    }

    /**
     * Mock DRM Source tracking the number of times the source is queried.
     */
    private class CountingDrmSource(
        private val resultBytes: ByteArray? = null,
        private val shouldThrow: Boolean = false
    ) : DrmIdSource {
        /**
         * Readable from the tests to show how many times the provider queried this source.
         */
        var callCount = 0

        override fun getDeviceUniqueId(): ByteArray? {
            // Incremented before the simulated failure, so a query that throws still counts.
            callCount++
            if (shouldThrow) throw RuntimeException("Simulated Widevine DRM failure")
            return resultBytes
        }
    }

    /**
     * Mock Android ID Source tracking the number of times the source is queried.
     */
    private class CountingAndroidIdSource(
        private val resultId: String? = null,
        private val shouldThrow: Boolean = false
    ) : AndroidIdSource {
        var callCount = 0

        override fun getAndroidId(): String? {
            // Same order as the DRM fake, so throwing queries are counted too.
            callCount++
            if (shouldThrow) throw RuntimeException("Simulated Settings.Secure failure")
            return resultId
        }
    }
}
