/*
 * Keeps preferences in a plain in-memory map, so values last only as long as the instance and
 * access is not synchronised.
 */
package dev.dortafen.dortafen_client.identity

class InMemoryPreferencesStore : PreferencesStorage {
    private val map = mutableMapOf<String, String>()

    override fun getString(key: String): String? = map[key]

    override fun putString(key: String, value: String) {
        map[key] = value
    }

    override fun remove(key: String) {
        map.remove(key)
    }
}
