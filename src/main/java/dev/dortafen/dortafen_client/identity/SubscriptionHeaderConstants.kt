/*
 * Collects HTTP header names, default header values and subscription status strings for the
 * identity code. The defaults are the constructor defaults of SubscriptionHeaders, so changing one
 * changes every header set that does not override it.
 */
package dev.dortafen.dortafen_client.identity

object SubscriptionHeaderConstants {
    const val HEADER_X_HWID = "x-hwid"
    const val HEADER_X_DEVICE_OS = "x-device-os"
    const val HEADER_X_DORTAFEN_CLIENT = "X-DortaFen-Client"
    const val HEADER_X_DORTAFEN_STATUS = "X-DortaFen-Status"
    const val HEADER_USER_AGENT = "User-Agent"
    const val HEADER_ACCEPT = "Accept"
    const val DEFAULT_DEVICE_OS = "Android"
    const val DEFAULT_CLIENT_VERSION = "0.1.0"
    const val DEFAULT_USER_AGENT = "Happ/2.5.0 (Android; Mobile)"
    const val DEFAULT_ACCEPT = "application/json, text/plain, */*"
    const val STATUS_ACTIVE = "active"
    const val STATUS_EXPIRED = "expired"
    const val STATUS_LIMIT = "limit"
    const val STATUS_UNAVAILABLE = "unavailable"
    const val STATUS_REVOKED = "revoked"
}
