/*
 * Exception subclass carrying a message string and nothing else.
 */
package dev.dortafen.dortafen_client.vpn

class SubscriptionLimitException(message: String) : Exception(message)
