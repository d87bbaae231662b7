// Stand-in server (see StandInServer): device crypto sessions and device keys, and the V2 secure
// envelope (RSA-OAEP-256 + AES-256-GCM) that recognition answers are sealed in.
package standin.server

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

class CryptoSession(val token: String, val user: StandInServer.User, val deviceId: String, val expiresAt: Long)

class DeviceKey(val keyId: String, val publicKey: PublicKey, val fingerprint: String)

class CryptoState {
    val sessions = ConcurrentHashMap<String, CryptoSession>()
    /** Keys by "userId|deviceId". */
    val keys = ConcurrentHashMap<String, DeviceKey>()
}

val StandInServer.crypto: CryptoState get() = stateOf { CryptoState() }

private const val CRYPTO_SESSION_SECONDS = 600L

/** The caller's crypto session, checked against its user; null when missing, unknown or expired. */
fun StandInServer.cryptoSession(call: StandInServer.Call, user: StandInServer.User): CryptoSession? =
    call.header("X-Crypto-Session")?.let { crypto.sessions[it] }
        ?.takeIf { it.user.id == user.id && now() < it.expiresAt }

fun StandInServer.deviceKeyOf(session: CryptoSession): DeviceKey? = crypto.keys["${session.user.id}|${session.deviceId}"]

private fun StandInServer.cryptoError(code: String, message: String) =
    json(400, mapOf("code" to code, "message" to message))

/**
 * Seals [json] for the device that holds [key]: a fresh AES-256 key encrypts it with GCM, and the
 * device's RSA public key wraps the AES key with OAEP (SHA-256, MGF1-SHA-256).
 */
fun StandInServer.seal(key: DeviceKey, json: String): Map<String, Any> {
    val random = SecureRandom()
    val requestId = randomId("req_", 8)
    val contentKey = ByteArray(32).also { random.nextBytes(it) }
    val nonce = ByteArray(12).also { random.nextBytes(it) }
    val aad = "aismartcount|recognition|v2|$requestId|${key.keyId}".toByteArray(Charsets.UTF_8)
    val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(contentKey, "AES"), GCMParameterSpec(128, nonce))
        updateAAD(aad)
    }
    val sealed = gcm.doFinal(json.toByteArray(Charsets.UTF_8))
    val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
        init(
            Cipher.ENCRYPT_MODE,
            key.publicKey,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        )
    }
    val b64 = Base64.getEncoder()
    return mapOf(
        "version" to 2,
        "algorithm" to "RSA-OAEP-256+A256GCM",
        "key_id" to key.keyId,
        "request_id" to requestId,
        "encrypted_key" to b64.encodeToString(rsa.doFinal(contentKey)),
        "nonce" to b64.encodeToString(nonce),
        "ciphertext" to b64.encodeToString(sealed.copyOfRange(0, sealed.size - 16)),
        "tag" to b64.encodeToString(sealed.copyOfRange(sealed.size - 16, sealed.size)),
        "aad" to b64.encodeToString(aad)
    )
}

/** Test hook: the key registered under [keyId]. */
fun StandInServer.deviceKey(keyId: String): DeviceKey? = crypto.keys.values.firstOrNull { it.keyId == keyId }

internal fun StandInServer.cryptoRoutes() {
    route("POST", "/api/v1/crypto/device-session") { call ->
        authorized(call) { user ->
            val deviceId = call.json().get("device_id")?.asString
            if (deviceId.isNullOrBlank()) return@authorized cryptoError("CRYPTO_DEVICE_REQUIRED", "缺少设备标识")
            val session = CryptoSession(randomId("cs_", 16), user, deviceId, now() + CRYPTO_SESSION_SECONDS * 1000)
            crypto.sessions[session.token] = session
            ok(mapOf("code" to 0, "message" to null, "data" to mapOf(
                "crypto_session_token" to session.token,
                "session_id" to randomId("sid_", 6),
                "device_id" to deviceId,
                "platform" to "android",
                "expires_in" to CRYPTO_SESSION_SECONDS
            )))
        }
    }

    route("GET", "/api/v1/crypto/device-key") { call ->
        authorized(call) { user ->
            val session = cryptoSession(call, user)
                ?: return@authorized cryptoError("CRYPTO_SESSION_INVALID", "加密会话无效")
            val key = deviceKeyOf(session)
                ?: return@authorized json(404, mapOf("code" to 404, "message" to "设备公钥未登记", "data" to mapOf("registered" to false)))
            ok(mapOf("code" to 0, "message" to null, "data" to mapOf(
                "registered" to true, "key_id" to key.keyId, "public_key_fingerprint" to key.fingerprint
            )))
        }
    }

    route("POST", "/api/v1/crypto/device-key") { call ->
        authorized(call) { user ->
            val session = cryptoSession(call, user)
                ?: return@authorized cryptoError("CRYPTO_SESSION_INVALID", "加密会话无效")
            val body = call.json()
            if (body.get("algorithm")?.asString != "RSA-OAEP-256+A256GCM") {
                return@authorized cryptoError("CRYPTO_ALGORITHM_UNSUPPORTED", "不支持的加密算法")
            }
            val der = runCatching {
                Base64.getMimeDecoder().decode(
                    body.get("public_key").asString
                        .replace("-----BEGIN PUBLIC KEY-----", "")
                        .replace("-----END PUBLIC KEY-----", "")
                        .trim()
                )
            }.getOrNull() ?: return@authorized cryptoError("CRYPTO_KEY_INVALID", "公钥格式错误")
            val publicKey = runCatching { KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)) }
                .getOrNull() ?: return@authorized cryptoError("CRYPTO_KEY_INVALID", "公钥格式错误")
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }
            val key = DeviceKey(randomId("key_", 8), publicKey, fingerprint)
            crypto.keys["${user.id}|${session.deviceId}"] = key
            ok(mapOf("code" to 0, "message" to "登记成功", "data" to mapOf(
                "registered" to true, "key_id" to key.keyId, "public_key_fingerprint" to fingerprint
            )))
        }
    }

    route("DELETE", "/api/v1/crypto/device-key") { call ->
        authorized(call) { user ->
            val session = cryptoSession(call, user)
                ?: return@authorized cryptoError("CRYPTO_SESSION_INVALID", "加密会话无效")
            crypto.keys.remove("${user.id}|${session.deviceId}")
            ok(mapOf("code" to 0, "message" to "已注销", "data" to mapOf("registered" to false)))
        }
    }
}
