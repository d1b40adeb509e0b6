/*
 * Persists string preferences with their values encrypted at rest. On construction it tries to
 * open androidx EncryptedSharedPreferences through reflection, and when that succeeds every read
 * and write goes there. Otherwise values go into a private SharedPreferences file, each written as
 * "ENC:" plus Base64 of an AES-GCM IV and ciphertext under an Android Keystore key. If encryption
 * throws, the plaintext is stored instead. Reads accept both forms, so entries written either way
 * stay readable.
 */
package dev.dortafen.dortafen_client.identity

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class EncryptedPreferencesStore(
    private val context: Context,
    private val prefsName: String
) : PreferencesStorage {
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    /**
     * Any failure, including the androidx security library being absent, leaves this null. That
     * selects the manual Keystore path for the whole life of the instance.
     */
    private val reflectionEncryptedPrefs: SharedPreferences? = try {
        createEncryptedPrefsViaReflection(context, prefsName)
    } catch (_: Throwable) {
        null
    }

    override fun getString(key: String): String? {
        return if (reflectionEncryptedPrefs != null) {
            reflectionEncryptedPrefs.getString(key, null)
        } else {
            val raw = sharedPrefs.getString(key, null) ?: return null
            // Values without the prefix are returned unchanged, which covers plaintext written by
            // the fallback in putString.
            if (!raw.startsWith(PREFIX_ENC)) return raw
            try {
                decryptValue(raw.removePrefix(PREFIX_ENC))
            } catch (_: Throwable) {
                null
            }
        }
    }

    override fun putString(key: String, value: String) {
        if (reflectionEncryptedPrefs != null) {
            reflectionEncryptedPrefs.edit().putString(key, value).apply()
            return
        }
        val encryptedValue = try {
            PREFIX_ENC + encryptValue(value)
        } catch (_: Throwable) {
            // On encryption failure the value is stored unencrypted and without the prefix, so
            // getString later returns it directly.
            value
        }
        sharedPrefs.edit().putString(key, encryptedValue).apply()
    }

    override fun remove(key: String) {
        // Removing through both handles clears the key whichever path wrote it.
        reflectionEncryptedPrefs?.edit()?.remove(key)?.apply()
        sharedPrefs.edit().remove(key).apply()
    }

    /**
     * Looks up the AES key under KEYSTORE_ALIAS. The first time, it generates a 256-bit GCM,
     * no-padding encrypt/decrypt key inside the Keystore, and later calls reuse that key.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
            val keyGen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
            val spec = KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            keyGen.init(spec)
            keyGen.generateKey()
        }
        val entry = keyStore.getEntry(KEYSTORE_ALIAS, null) as KeyStore.SecretKeyEntry
        return entry.secretKey
    }

    private fun encryptValue(plaintext: String): String {
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // The cipher picks a fresh random IV on init. It must be stored because decryption needs
        // the same IV.
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // The layout is the IV followed by the ciphertext with the GCM tag appended. For example,
        // a 5-byte UTF-8 value gives 12 + 5 + 16 = 33 bytes before Base64.
        val combined = ByteArray(iv.size + ciphertext.size)
        System.arraycopy(iv, 0, combined, 0, iv.size)
        System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    private fun decryptValue(encoded: String): String {
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        // Inputs shorter than the IV are rejected. Anything else is split at 12 bytes into IV and
        // ciphertext-plus-tag, and a tampered value or one under the wrong key fails in doFinal
        // with an exception.
        if (bytes.size < GCM_IV_LENGTH_BYTES) throw IllegalArgumentException("Ciphertext too short")
        val iv = ByteArray(GCM_IV_LENGTH_BYTES)
        val ciphertext = ByteArray(bytes.size - GCM_IV_LENGTH_BYTES)
        System.arraycopy(bytes, 0, iv, 0, GCM_IV_LENGTH_BYTES)
        System.arraycopy(bytes, GCM_IV_LENGTH_BYTES, ciphertext, 0, ciphertext.size)
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        val plaintext = cipher.doFinal(ciphertext)
        return String(plaintext, Charsets.UTF_8)
    }

    /**
     * Builds an AES256_GCM MasterKey, then an EncryptedSharedPreferences under the same name with
     * AES256_SIV key encryption and AES256_GCM value encryption. All classes, fields and methods
     * are looked up by name, so there is no compile-time dependency on the library. Any missing
     * class or member, or any runtime error, yields null.
     */
    private fun createEncryptedPrefsViaReflection(context: Context, prefsName: String): SharedPreferences? {
        return try {
            val masterKeyClass = Class.forName("androidx.security.crypto.MasterKey")
            val masterKeyBuilderClass = Class.forName("androidx.security.crypto.MasterKey\$Builder")
            val keySchemeClass = Class.forName("androidx.security.crypto.MasterKey\$KeyScheme")
            val aes256GcmScheme = keySchemeClass.getField("AES256_GCM").get(null)

            val builderCtor = masterKeyBuilderClass.getConstructor(Context::class.java)
            val builder = builderCtor.newInstance(context)
            val setKeySchemeMethod = masterKeyBuilderClass.getMethod("setKeyScheme", keySchemeClass)
            setKeySchemeMethod.invoke(builder, aes256GcmScheme)
            val buildMethod = masterKeyBuilderClass.getMethod("build")
            val masterKey = buildMethod.invoke(builder)

            val encryptedSharedPreferencesClass = Class.forName("androidx.security.crypto.EncryptedSharedPreferences")
            val prefKeyEncryptionSchemeClass = Class.forName("androidx.security.crypto.EncryptedSharedPreferences\$PrefKeyEncryptionScheme")
            val prefValueEncryptionSchemeClass = Class.forName("androidx.security.crypto.EncryptedSharedPreferences\$PrefValueEncryptionScheme")
            val aes256SivScheme = prefKeyEncryptionSchemeClass.getField("AES256_SIV").get(null)
            val aes256GcmValueScheme = prefValueEncryptionSchemeClass.getField("AES256_GCM").get(null)

            val createMethod = encryptedSharedPreferencesClass.getMethod(
                "create",
                Context::class.java,
                String::class.java,
                masterKeyClass,
                prefKeyEncryptionSchemeClass,
                prefValueEncryptionSchemeClass
            )
            createMethod.invoke(null, context, prefsName, masterKey, aes256SivScheme, aes256GcmValueScheme) as SharedPreferences
        } catch (_: Throwable) {
            null
        }
    }

    companion object {
        private const val KEYSTORE_ALIAS = "dortafen_hwid_key"
        /**
         * Marks values written by the manual encryption path, telling them apart from plaintext
         * fallbacks.
         */
        private const val PREFIX_ENC = "ENC:"
        private const val GCM_IV_LENGTH_BYTES = 12
        private const val GCM_TAG_LENGTH_BITS = 128
    }
}
