/*
 * Decrypts version-2 recognition results whose envelope carries a wrapped content key, nonce, tag,
 * ciphertext and AAD, all in standard Base64. decryptJson checks the version, the algorithm, the
 * identifiers, and the key id against the caller's localKeyId. It then decodes each field, checks
 * its length, and recomputes the AAD to compare it. Next it gets the content key from
 * deviceCryptoManager, runs AES-GCM, and returns the plaintext as strictly decoded UTF-8 text.
 * decrypt parses that text into DecryptedData with Gson.
 */
package com.jason.aismartcount.security

import android.util.Base64
import com.google.gson.Gson
import com.jason.aismartcount.data.model.DecryptedData
import com.jason.aismartcount.data.model.V2SecureEnvelope
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

class RecognitionCryptoService(
    private val deviceCryptoManager: DeviceCryptoManager = DeviceCryptoManager(),
    private val gson: Gson = Gson(),
) {
    fun decrypt(envelope: V2SecureEnvelope, localKeyId: String): DecryptedData {
        // Gson returns null for empty text or a JSON null, which becomes an exception here;
        // malformed JSON throws from Gson itself.
        return gson.fromJson(decryptJson(envelope, localKeyId), DecryptedData::class.java)
            ?: throw IllegalArgumentException("识别业务 JSON 解析失败")
    }

    fun decryptJson(envelope: V2SecureEnvelope, localKeyId: String): String {
        require(envelope.version == 2) { "不支持的识别加密版本" }
        require(envelope.algorithm == ALGORITHM) { "不支持的识别加密算法" }
        require(envelope.requestId.isNotBlank() && envelope.keyId.isNotBlank()) { "识别加密信封缺少标识" }
        require(envelope.keyId == localKeyId) { "识别结果公钥标识不匹配" }

        val encryptedKey = decodeStandardBase64(envelope.encryptedKey, "RSA 密文")
        require(encryptedKey.size == 256) { "RSA 密文长度无效" }
        val nonce = decodeStandardBase64(envelope.nonce, "nonce")
        require(nonce.size == 12) { "AES-GCM nonce 长度无效" }
        val tag = decodeStandardBase64(envelope.tag, "tag")
        require(tag.size == 16) { "AES-GCM tag 长度无效" }
        val ciphertext = decodeStandardBase64(envelope.ciphertext, "ciphertext")
        require(ciphertext.isNotEmpty()) { "AES-GCM 密文为空" }

        // Binds the result to its request and key ids; for example, requestId "r1" and keyId "k1"
        // give "aismartcount|recognition|v2|r1|k1".
        val expectedAad = "aismartcount|recognition|v2|${envelope.requestId}|${envelope.keyId}"
            .toByteArray(Charsets.UTF_8)
        val actualAad = decodeStandardBase64(envelope.aad, "AAD")
        // MessageDigest.isEqual does not stop at the first differing byte. The cipher itself is
        // fed expectedAad, so the sent AAD only gates entry.
        require(MessageDigest.isEqual(actualAad, expectedAad)) { "识别结果 AAD 校验失败" }

        val contentKey = deviceCryptoManager.decryptContentKey(encryptedKey)
        // The content key is zeroed on every exit: here when its length is wrong, and in finally
        // otherwise.
        if (contentKey.size != 32) {
            contentKey.fill(0)
            throw IllegalArgumentException("AES 内容密钥长度无效")
        }
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(contentKey, "AES"),
                GCMParameterSpec(128, nonce),
            )
            cipher.updateAAD(expectedAad)
            // The JCE GCM cipher expects the tag appended to the ciphertext, so the separately
            // sent 16-byte tag is joined on; a mismatch throws AEADBadTagException.
            val plaintext = cipher.doFinal(ciphertext + tag)
            // REPORT makes invalid UTF-8 throw CharacterCodingException instead of substituting
            // replacement characters.
            return Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plaintext))
                .toString()
        } finally {
            contentKey.fill(0)
        }
    }

    private fun decodeStandardBase64(value: String, field: String): ByteArray {
        // Accepts only non-empty text in the standard alphabet, with up to two trailing '=' and a
        // length that is a multiple of 4; for example, "QUJD" passes and "QUJ" fails.
        if (
            value.isEmpty() ||
            value.contains('-') ||
            value.contains('_') ||
            STANDARD_BASE64.matches(value).not() ||
            value.length % 4 != 0
        ) {
            throw IllegalArgumentException("$field 不是标准 Base64")
        }
        return try {
            Base64.decode(value, Base64.DEFAULT)
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException("$field Base64 解码失败")
        }
    }

    companion object {
        private const val ALGORITHM = "RSA-OAEP-256+A256GCM"
        private val STANDARD_BASE64 = Regex("^[A-Za-z0-9+/]*={0,2}$")
    }
}
