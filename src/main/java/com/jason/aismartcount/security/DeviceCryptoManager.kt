/*
 * Keeps an RSA-2048 decryption key pair in Android Keystore and uses it to unwrap a 32-byte
 * content key. The alias and padding depend on the API level. From VANILLA_ICE_CREAM on, Keystore
 * performs OAEP with SHA-256 and MGF1-SHA-256 itself. Earlier, the key does raw RSA only, and
 * decodeOaepSha256, mgf1Sha256 and xor finish the OAEP decoding in memory. ensureKeyPair creates
 * the key lazily, and publicKeyPem, publicKeyFingerprint and decryptContentKey all go through it,
 * so whichever of them runs first generates the key.
 */
package com.jason.aismartcount.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

class DeviceCryptoManager {
    /**
     * Returns false rather than throwing on any Keystore error; it needs both a non-empty
     * certificate public key and a private key entry under the current alias.
     */
    fun hasUsableKeyPair(): Boolean = runCatching {
        keyStore.getCertificate(keyAlias)?.publicKey?.encoded?.isNotEmpty() == true &&
            keyStore.getKey(keyAlias, null) is PrivateKey
    }.getOrDefault(false)

    /**
     * Generates a key only when none is usable, so an existing entry is reused; it then reads both
     * halves back from Keystore.
     */
    fun ensureKeyPair(): KeyPair {
        if (!hasUsableKeyPair()) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            val builder = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
            // This API check matches the one in decryptContentKey, so each branch decrypts with a
            // key whose padding fits the cipher it builds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                builder
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setMgf1Digests(KeyProperties.DIGEST_SHA256)
            } else {
                // Raw RSA key; OAEP(SHA-256, MGF1-SHA-256) is decoded in software.
                builder
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
            }
            generator.initialize(builder.build())
            generator.generateKeyPair()
        }
        val store = keyStore
        return KeyPair(
            store.getCertificate(keyAlias).publicKey,
            store.getKey(keyAlias, null) as PrivateKey
        )
    }

    /**
     * Removes entries under all three aliases, including LEGACY_KEY_ALIAS, which no other method
     * reads, so the next ensureKeyPair creates a fresh key.
     */
    fun deleteKeyPair() {
        keyStore.also {
            if (it.containsAlias(MODERN_KEY_ALIAS)) it.deleteEntry(MODERN_KEY_ALIAS)
            if (it.containsAlias(COMPAT_KEY_ALIAS)) it.deleteEntry(COMPAT_KEY_ALIAS)
            if (it.containsAlias(LEGACY_KEY_ALIAS)) it.deleteEntry(LEGACY_KEY_ALIAS)
        }
    }

    /**
     * Base64-encodes the X.509 public key without wrapping, then splits it into 64-character
     * lines; a 294-byte RSA-2048 key gives 392 characters, which makes six full lines and one of
     * 8.
     */
    fun publicKeyPem(): String {
        val encoded = Base64.encodeToString(ensureKeyPair().public.encoded, Base64.NO_WRAP)
        val body = encoded.chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$body\n-----END PUBLIC KEY-----"
    }

    /**
     * Returns 64 lowercase hex characters; "%02x" prints each byte, negative ones included, as two
     * unsigned digits.
     */
    fun publicKeyFingerprint(): String = MessageDigest.getInstance("SHA-256")
        .digest(ensureKeyPair().public.encoded)
        .joinToString("") { "%02x".format(it) }

    /**
     * Input must be exactly 256 bytes, the RSA-2048 modulus length.
     */
    fun decryptContentKey(encryptedKey: ByteArray): ByteArray {
        require(encryptedKey.size == RSA_BYTES) { "RSA 密文长度无效" }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            val oaep = OAEPParameterSpec(
                "SHA-256",
                "MGF1",
                MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT
            )
            cipher.init(Cipher.DECRYPT_MODE, ensureKeyPair().private, oaep)
            return cipher.doFinal(encryptedKey)
        }
        // Perform only the raw RSA private-key operation inside Keystore, then finish
        // OAEP SHA-256/MGF1-SHA-256 decoding in memory.
        val cipher = Cipher.getInstance("RSA/ECB/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, ensureKeyPair().private)
        // decodeOaepSha256 rejects any raw result that is not exactly 256 bytes.
        val encodedMessage = cipher.doFinal(encryptedKey)
        return decodeOaepSha256(encodedMessage)
    }

    /**
     * Layout is 0x00, a 32-byte masked seed and a 223-byte masked block; unmasking the seed with
     * MGF1(maskedDb) and then the block with MGF1(seed) yields label hash, zero padding, 0x01 and
     * the message.
     */
    private fun decodeOaepSha256(encodedMessage: ByteArray): ByteArray {
        if (encodedMessage.size != RSA_BYTES) throw SecurityException("RSA-OAEP 解密失败")
        val maskedSeed = encodedMessage.copyOfRange(1, 1 + SHA256_BYTES)
        val maskedDb = encodedMessage.copyOfRange(1 + SHA256_BYTES, encodedMessage.size)
        val seed = xor(maskedSeed, mgf1Sha256(maskedDb, SHA256_BYTES))
        val db = xor(maskedDb, mgf1Sha256(seed, maskedDb.size))
        // The label is empty, so the expected hash is SHA-256 of zero bytes.
        val expectedLabelHash = MessageDigest.getInstance("SHA-256").digest(ByteArray(0))

        // Faults are OR-ed into one accumulator instead of returning early, so the leading byte,
        // label hash and padding are all checked before a single decision.
        var invalid = encodedMessage[0].toInt() and 0xff
        for (index in 0 until SHA256_BYTES) {
            invalid = invalid or ((db[index].toInt() and 0xff) xor (expectedLabelHash[index].toInt() and 0xff))
        }
        var separator = -1
        // The first nonzero byte after the hash must be 0x01 and marks the separator; any other
        // first nonzero value is invalid, and bytes after the separator are ignored.
        for (index in SHA256_BYTES until db.size) {
            val value = db[index].toInt() and 0xff
            if (separator < 0 && value != 0) {
                if (value == 1) separator = index else invalid = invalid or 1
            }
        }
        // A block of all zeros leaves separator at -1 and also fails.
        if (invalid != 0 || separator < 0) throw SecurityException("RSA-OAEP 解密失败")
        val message = db.copyOfRange(separator + 1, db.size)
        // Only a 32-byte message is accepted; for example, a separator at index 190 leaves indices
        // 191 to 222.
        if (message.size != SHA256_BYTES) { message.fill(0); throw SecurityException("RSA-OAEP 解密失败") }
        // Zeroes the unmasked seed and data block once the message has been copied out.
        seed.fill(0)
        db.fill(0)
        return message
    }

    /**
     * Concatenates SHA-256(seed followed by a big-endian 4-byte counter) for counters 0, 1 and so
     * on; for length 223, seven blocks are hashed and the last one adds 31 bytes.
     */
    private fun mgf1Sha256(seed: ByteArray, length: Int): ByteArray {
        val output = ByteArray(length)
        val digest = MessageDigest.getInstance("SHA-256")
        var offset = 0
        var counter = 0
        while (offset < length) {
            digest.reset()
            digest.update(seed)
            digest.update(byteArrayOf(
                (counter ushr 24).toByte(),
                (counter ushr 16).toByte(),
                (counter ushr 8).toByte(),
                counter.toByte()
            ))
            val block = digest.digest()
            val count = minOf(block.size, length - offset)
            block.copyInto(output, offset, 0, count)
            block.fill(0)
            offset += count
            counter += 1
        }
        return output
    }

    private fun xor(left: ByteArray, right: ByteArray): ByteArray {
        require(left.size == right.size)
        return ByteArray(left.size) { index -> (left[index].toInt() xor right[index].toInt()).toByte() }
    }

    /**
     * Each padding scheme has its own alias, so a device that moves to VANILLA_ICE_CREAM gets a
     * new key instead of reusing the raw one.
     */
    private val keyAlias: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) MODERN_KEY_ALIAS
        else COMPAT_KEY_ALIAS

    /**
     * Loads a new instance on every access; nothing is cached.
     */
    private val keyStore: KeyStore get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    companion object {
        private const val MODERN_KEY_ALIAS = "aismartcount_recognition_rsa_v3_mgf1_sha256"
        private const val COMPAT_KEY_ALIAS = "aismartcount_recognition_rsa_v3_raw_oaep_sha256"
        private const val LEGACY_KEY_ALIAS = "aismartcount_recognition_rsa_v2"
        /**
         * The modulus size in bytes and the SHA-256 digest size.
         */
        private const val RSA_BYTES = 256
        private const val SHA256_BYTES = 32
    }
}
