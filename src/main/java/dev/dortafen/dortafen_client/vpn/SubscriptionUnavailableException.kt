/*
 * Exception subclass whose sole content is the message passed in.
 */
package dev.dortafen.dortafen_client.vpn

class SubscriptionUnavailableException(message: String) : Exception(message)
