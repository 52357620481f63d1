/*
 * Keeps a random device identifier and a random 32-byte secret in private shared preferences, and
 * hashes the platform Android ID into a fingerprint. The secret is stored only as AES-GCM
 * ciphertext under an Android Keystore key that is created on first use. Once saved, both values
 * come back unchanged on later calls.
 */
package com.obbetor.pro.security

import android.content.Context
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object DeviceIdentity {
    private const val PREFS = "click_device_identity"
    private const val ID_KEY = "pairing_device_id"
    private const val KEY_ALIAS = "CLICK_IPTV_DEVICE_SECRET_KEY"
    private const val SECRET_KEY = "encrypted_device_secret"

    /**
     * Checks only that both entries are non-blank; the secret is not decrypted, so true does not
     * prove it is still readable.
     */
    fun hasStoredIdentity(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return preferences.getString(ID_KEY, null)?.isNotBlank() == true &&
            preferences.getString(SECRET_KEY, null)?.isNotBlank() == true
    }

    /**
     * Synchronized on this object, which deviceSecret shares, so concurrent first calls cannot
     * each save a different value.
     */
    @Synchronized
    fun deviceId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = preferences.getString(ID_KEY, null)
        if (!saved.isNullOrBlank()) return saved
        val created = UUID.randomUUID().toString()
        // commit writes synchronously and reports failure, so an ID that was never persisted is
        // never handed out.
        if (!preferences.edit().putString(ID_KEY, created).commit()) {
            throw IllegalStateException("Could not save device identity")
        }
        return created
    }

    @Synchronized
    fun deviceSecret(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val encryptedValue = preferences.getString(SECRET_KEY, null)
        // A stored blob is decrypted on every call; any decoding or decryption failure propagates,
        // and no replacement secret is made.
        if (!encryptedValue.isNullOrBlank()) {
            val encrypted = Base64.decode(encryptedValue, Base64.NO_WRAP)
            return Base64.encodeToString(decrypt(encrypted), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }

        // 32 bytes encode to 43 URL-safe characters; the saved blob is 12 IV + 32 data + 16 tag =
        // 60 bytes, or 80 Base64 characters.
        val created = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val encrypted = encrypt(created)
        val encodedEncrypted = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        if (!preferences.edit().putString(SECRET_KEY, encodedEncrypted).commit()) {
            throw IllegalStateException("Could not save device secret")
        }
        return Base64.encodeToString(created, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existingKey = keyStore.getKey(KEY_ALIAS, null)
        if (existingKey is SecretKey) return existingKey

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // Randomized encryption is required, so the cipher picks its own IV and callers cannot
        // supply one; encrypt therefore reads cipher.iv after init.
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return keyGenerator.generateKey()
    }

    // Stored layout: 12-byte GCM IV followed by the ciphertext.
    internal fun encrypt(secret: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        }
        val encrypted = cipher.doFinal(secret)
        return cipher.iv + encrypted
    }

    internal fun decrypt(encrypted: ByteArray): ByteArray {
        // Rejects blobs no longer than the 12-byte IV, since they hold no ciphertext; the tag
        // itself is checked by doFinal, which throws on mismatch.
        if (encrypted.size <= 12) throw IllegalArgumentException("Invalid encrypted device secret")
        val iv = encrypted.copyOfRange(0, 12)
        val payload = encrypted.copyOfRange(12, encrypted.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
        }
        return cipher.doFinal(payload)
    }

    fun deviceFingerprint(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: throw IllegalStateException("Android ID unavailable")
        if (androidId.isBlank() || androidId == "9774d56d682e549c") throw IllegalArgumentException("Invalid Android ID")
        val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(StandardCharsets.UTF_8))
        // Each of the 32 SHA-256 bytes becomes two lowercase hex digits, so byte -1 becomes ff,
        // giving a 64-character string.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }
}
