/*
 * Holds the values sent as subscription request headers, with only the hardware ID required, and
 * turns them into a map from header name to value.
 */
package dev.dortafen.dortafen_client.identity

data class SubscriptionHeaders(
    val hwid: String,
    val deviceOs: String = SubscriptionHeaderConstants.DEFAULT_DEVICE_OS,
    val clientVersion: String = SubscriptionHeaderConstants.DEFAULT_CLIENT_VERSION,
    val userAgent: String = SubscriptionHeaderConstants.DEFAULT_USER_AGENT,
    val accept: String = SubscriptionHeaderConstants.DEFAULT_ACCEPT
) {
    fun toMap(): Map<String, String> = mapOf(
        SubscriptionHeaderConstants.HEADER_X_HWID to hwid,
        SubscriptionHeaderConstants.HEADER_X_DEVICE_OS to deviceOs,
        SubscriptionHeaderConstants.HEADER_X_DORTAFEN_CLIENT to "android/$clientVersion",
        SubscriptionHeaderConstants.HEADER_USER_AGENT to userAgent,
        SubscriptionHeaderConstants.HEADER_ACCEPT to accept
    )
}
