package dev.dortafen.dortafen_client.hev

/**
 * JNI wrapper for the hev-socks5-tunnel native library.
 */
object HevSocks5Tunnel {
    init {
        try {
            // A load failure is swallowed here, so a missing library only shows up later, as
            // UnsatisfiedLinkError from the first external call.
            System.loadLibrary("hev-socks5-tunnel")
        } catch (e: UnsatisfiedLinkError) {
            // Native library unavailable; ignored
        }
    }
    /**
     * Start tunneling layer
     */
    @JvmStatic
    external fun nativeStart(
        tunFd: Int,
        socksIp: String,
        socksPort: Int
    ): Boolean
    /**
     * Stop tunneling layer
     */
    @JvmStatic
    external fun nativeStop(): Boolean
    /**
     * Verify engine running state
     */
    @JvmStatic
    external fun nativeIsRunning(): Boolean
    /**
     * Query statistics
     */
    @JvmStatic
    external fun nativeGetStats(): LongArray
}
