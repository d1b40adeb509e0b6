/*
 * Message-only Exception subclass with no extra state or behaviour.
 */
package dev.dortafen.dortafen_client.vpn

class SubscriptionRevokedException(message: String) : Exception(message)
