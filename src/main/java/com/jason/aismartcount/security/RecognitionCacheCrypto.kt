/*
 * Encrypts byte payloads with an AES-256-GCM key kept in the Android Keystore under one fixed
 * alias, and stores the nonce and the ciphertext-plus-tag as Base64 fields in a versioned JSON
 * envelope built with Gson. decrypt reverses this after checking the envelope's shape. encrypt
 * creates the key on first use, but decrypt only looks up an existing key. A payload is therefore
 * readable only while the key that encrypted it still exists. After deleteKey, every earlier
 * envelope fails with InvalidCacheEnvelopeException, and the next encrypt generates a fresh key.
 */
package com.jason.aismartcount.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.Gson
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

class RecognitionCacheCrypto(
    private val gson: Gson = Gson(),
) {
    fun encrypt(plaintext: ByteArray): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, because the key requires randomized encryption; the cipher generates
        // the nonce itself, which is read back from cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        cipher.updateAAD(AAD)
        // The 16-byte tag is appended to the ciphertext and kept in the same field, so a 10-byte
        // plaintext gives 26 bytes here.
        val ciphertextAndTag = cipher.doFinal(plaintext)
        val envelope = CacheEnvelope(
            version = ENVELOPE_VERSION,
            nonce = Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            ciphertextAndTag = Base64.encodeToString(ciphertextAndTag, Base64.NO_WRAP),
        )
        return gson.toJson(envelope)
    }

    fun decrypt(serializedEnvelope: String): ByteArray {
        val envelope = runCatching {
            // Malformed JSON and a null result (Gson returns null for empty input) both become
            // InvalidCacheEnvelopeException.
            gson.fromJson(serializedEnvelope, CacheEnvelope::class.java)
        }.getOrNull() ?: throw InvalidCacheEnvelopeException()
        if (
            envelope.version != ENVELOPE_VERSION ||
            envelope.nonce.isBlank() ||
            envelope.ciphertextAndTag.isBlank()
        ) {
            throw InvalidCacheEnvelopeException()
        }

        val nonce = decode(envelope.nonce)
        val ciphertextAndTag = decode(envelope.ciphertextAndTag)
        // The minimum is 128 / 8 + 1 = 17 bytes, so at least one ciphertext byte must follow the
        // 16-byte tag; a bare 16-byte value is rejected.
        if (nonce.size != GCM_NONCE_BYTES || ciphertextAndTag.size < GCM_TAG_BITS / 8 + 1) {
            throw InvalidCacheEnvelopeException()
        }

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getExistingKey(),
            GCMParameterSpec(GCM_TAG_BITS, nonce),
        )
        cipher.updateAAD(AAD)
        // GCM fails here if the key, nonce, AAD or data differ from those used by encrypt.
        return cipher.doFinal(ciphertextAndTag)
    }

    /**
     * Does nothing when the alias is absent, so calling it twice has no further effect.
     */
    fun deleteKey() {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        if (keyStore.containsAlias(KEY_ALIAS)) {
            keyStore.deleteEntry(KEY_ALIAS)
        }
    }

    private fun getExistingKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        // A missing alias or a non-secret entry is reported as an invalid envelope rather than as
        // a separate key error.
        return (keyStore.getKey(KEY_ALIAS, null) as? SecretKey) ?: throw InvalidCacheEnvelopeException()
    }

    private fun getOrCreateKey(): SecretKey {
        // Any failure while reading an existing key, not only its absence, falls through to
        // generating a key under the same alias.
        runCatching { getExistingKey() }.getOrNull()?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    private fun decode(value: String): ByteArray {
        // Rejects URL-safe alphabet characters and lengths that are not a multiple of 4 (for
        // example, 22 characters) before decoding.
        if (value.contains('-') || value.contains('_') || value.length % 4 != 0) {
            throw InvalidCacheEnvelopeException()
        }
        return try {
            Base64.decode(value, Base64.DEFAULT)
        } catch (error: IllegalArgumentException) {
            throw InvalidCacheEnvelopeException()
        }
    }

    companion object {
        const val KEY_ALIAS = "aismartcount_recognition_cache_aes_v1"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val ENVELOPE_VERSION = 1
        private const val GCM_NONCE_BYTES = 12
        private const val GCM_TAG_BITS = 128
        /**
         * Changing this AAD or the key alias makes every existing envelope undecryptable.
         */
        private val AAD = "aismartcount|recognition-cache|v1".toByteArray(Charsets.UTF_8)
    }
}
