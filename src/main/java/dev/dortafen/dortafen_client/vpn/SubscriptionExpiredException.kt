/*
 * Plain Exception subclass that carries only a message and adds no fields.
 */
package dev.dortafen.dortafen_client.vpn

class SubscriptionExpiredException(message: String) : Exception(message)
