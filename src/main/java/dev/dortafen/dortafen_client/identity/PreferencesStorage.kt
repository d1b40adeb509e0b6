/*
 * Defines the get, put and remove string operations that the encrypted and in-memory stores
 * implement.
 */
package dev.dortafen.dortafen_client.identity

/**
 * Minimal sync key-value storage.
 */
interface PreferencesStorage {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun remove(key: String)
}
