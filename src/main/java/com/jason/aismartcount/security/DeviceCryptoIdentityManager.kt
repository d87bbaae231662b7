/*
 * Maintains this device's encryption identity: a random device id paired with a key pair from
 * DeviceCryptoManager, a cached server session token with its expiry, and the server key id bound
 * to the public key fingerprint, all stored in private SharedPreferences. getReadyIdentityOnce
 * builds these in a fixed order: device identity, then session, then key registration. Server
 * failures become CryptoApiException messages. getReadyIdentity and recover search those messages
 * for known codes, clear the matching state and rebuild once. Both hold one Mutex shared by every
 * instance in the process, so identity changes happen one at a time.
 */
package com.jason.aismartcount.security

import android.content.Context
import com.jason.aismartcount.data.api.ApiService
import com.jason.aismartcount.data.model.DeviceCryptoSessionRequest
import com.jason.aismartcount.data.model.DeviceKeyRegistrationRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

class DeviceCryptoIdentityManager(
    context: Context,
    private val apiService: ApiService,
    private val keyManager: DeviceCryptoManager = DeviceCryptoManager()
) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Retries once after a known crypto error code by repairing the session or key state.
    suspend fun getReadyIdentity(token: String, forceKeyRegistration: Boolean = false): CryptoIdentity {
        // Only the first attempt is guarded; if the repair attempt throws, that exception reaches
        // the caller.
        return identityMutex.withLock {
            try {
                getReadyIdentityOnce(token, forceKeyRegistration)
            } catch (error: CryptoApiException) {
                // A message with no known code makes errorCode return null, which falls to the
                // else branch and rethrows the original error.
                when (errorCode(error.message.orEmpty())) {
                    "CRYPTO_SESSION_UPGRADE_REQUIRED", "CRYPTO_SESSION_INVALID" -> {
                        clearSession()
                        getReadyIdentityOnce(token, forceKeyRegistration = false)
                    }

                    "CRYPTO_KEY_REQUIRED" -> getReadyIdentityOnce(token, forceKeyRegistration = true)
                    "CRYPTO_KEY_CONFLICT" -> {
                        resetDeviceIdentity()
                        getReadyIdentityOnce(token, forceKeyRegistration = false)
                    }
                    else -> throw error
                }
            }
        }
    }

    /**
     * Returns true once the repair rebuild succeeds and false for text with no known code. A
     * failing rebuild throws instead of returning false.
     */
    suspend fun recover(token: String, errorText: String): Boolean = identityMutex.withLock {
        when (errorCode(errorText)) {
            "CRYPTO_SESSION_UPGRADE_REQUIRED", "CRYPTO_SESSION_INVALID" -> {
                clearSession()
                getReadyIdentityOnce(token, forceKeyRegistration = false)
                true
            }
            "CRYPTO_KEY_REQUIRED" -> {
                getReadyIdentityOnce(token, forceKeyRegistration = true)
                true
            }
            "CRYPTO_KEY_CONFLICT" -> {
                resetDeviceIdentity()
                getReadyIdentityOnce(token, forceKeyRegistration = false)
                true
            }
            else -> false
        }
    }

    /**
     * Order matters: the session request needs the stored device id, and the key calls need the
     * session token. This takes no lock itself and relies on callers holding identityMutex.
     */
    private suspend fun getReadyIdentityOnce(
        token: String,
        forceKeyRegistration: Boolean
    ): CryptoIdentity {
        ensureDeviceIdentity()
        val sessionToken = getOrCreateSession(token)
        val keyId = ensureRegistered(token, sessionToken, forceKeyRegistration)
        return CryptoIdentity(sessionToken, keyId)
    }

    /**
     * Throws until saveKeyBinding has stored a key id from a successful lookup or registration.
     */
    fun localKeyId(): String = prefs.getString(KEY_ID, null)
        ?: throw IllegalStateException("设备公钥尚未登记")

    fun clearSession() {
        prefs.edit()
            .remove(SESSION_TOKEN)
            .remove(SESSION_EXPIRES_AT)
            .apply()
    }

    /**
     * Deletes the key pair along with every stored id, so the next ensureDeviceIdentity creates a
     * new key and device id.
     */
    fun resetDeviceIdentity() {
        clearSession()
        keyManager.deleteKeyPair()
        prefs.edit()
            .remove(DEVICE_ID)
            .remove(KEY_ID)
            .remove(FINGERPRINT)
            .apply()
    }

    /**
     * Matches by substring in KNOWN_CODES order. For example, text containing
     * "CRYPTO_KEY_REQUIRED" yields that code, and empty text yields null.
     */
    private fun errorCode(errorText: String): String? {
        return KNOWN_CODES.firstOrNull { errorText.contains(it) }
    }

    private fun ensureDeviceIdentity(): String {
        val current = prefs.getString(DEVICE_ID, null)
        // A stored id is reused only while its key pair is still usable; otherwise all bound state
        // is discarded.
        if (current != null && keyManager.hasUsableKeyPair()) return current

        // The reset runs before ensureKeyPair because it deletes the key pair that ensureKeyPair
        // then recreates.
        resetDeviceIdentity()
        val generated = UUID.randomUUID().toString()
        keyManager.ensureKeyPair()
        prefs.edit().putString(DEVICE_ID, generated).apply()
        return generated
    }

    private suspend fun getOrCreateSession(token: String): String {
        val cached = prefs.getString(SESSION_TOKEN, null)
        val expiresAt = prefs.getLong(SESSION_EXPIRES_AT, 0L)
        // A token is reused only until 30 s before expiry. With expiresIn 3600 saved at time T, it
        // stays valid until T+3,570,000 ms. A missing expiry reads as 0, which forces a new
        // session.
        if (!cached.isNullOrBlank() && System.currentTimeMillis() + EXPIRY_SKEW_MS < expiresAt) {
            return cached
        }

        val deviceId = prefs.getString(DEVICE_ID, null)
            ?: throw IllegalStateException("设备身份未初始化")
        val response = apiService.createDeviceCryptoSession(
            "Bearer $token",
            DeviceCryptoSessionRequest(deviceId)
        )
        val envelope = response.body()
        val data = envelope?.data
        // Success requires both an HTTP success and a non-blank token. A negative expiresIn is
        // clamped to 0, giving an expiry of now.
        if (response.isSuccessful && !data?.cryptoSessionToken.isNullOrBlank()) {
            val session = data!!
            val sessionToken = session.cryptoSessionToken
            prefs.edit()
                .putString(SESSION_TOKEN, sessionToken)
                .putLong(
                    SESSION_EXPIRES_AT,
                    System.currentTimeMillis() + session.expiresIn.coerceAtLeast(0L) * 1000
                )
                .apply()
            return sessionToken
        }
        // The error text (error body, else envelope message, else the default) is what errorCode
        // later scans for recovery codes.
        throw CryptoApiException(
            response.errorBody()?.string()
                ?: envelope?.message
                ?: "设备加密会话创建失败"
        )
    }

    private suspend fun ensureRegistered(
        token: String,
        sessionToken: String,
        forceRegister: Boolean
    ): String {
        // Fingerprints are compared case-insensitively. A missing remote fingerprint, from either
        // field name, never matches and leads to a new registration.
        val localFingerprint = keyManager.publicKeyFingerprint()
        if (!forceRegister) {
            val lookup = apiService.getDeviceKey("Bearer $token", sessionToken)
            val data = lookup.body()?.data
            val remoteFingerprint = data?.publicKeyFingerprint ?: data?.fingerprint
            if (
                lookup.isSuccessful &&
                data?.registered == true &&
                !data.keyId.isNullOrBlank() &&
                remoteFingerprint.equals(localFingerprint, ignoreCase = true)
            ) {
                saveKeyBinding(data.keyId, localFingerprint)
                return data.keyId
            }
            // A 404, an unregistered key or a fingerprint mismatch falls through to registration.
            // Any other HTTP failure stops here.
            if (!lookup.isSuccessful && lookup.code() != 404) {
                throw CryptoApiException(
                    lookup.errorBody()?.string()
                        ?: lookup.body()?.message
                        ?: "设备公钥状态查询失败"
                )
            }
        }

        // A forced call skips the lookup and always uploads the current public key.
        val register = apiService.registerDeviceKey(
            "Bearer $token",
            sessionToken,
            DeviceKeyRegistrationRequest(publicKey = keyManager.publicKeyPem())
        )
        val keyId = register.body()?.data?.keyId
        if (register.isSuccessful && !keyId.isNullOrBlank()) {
            saveKeyBinding(keyId, localFingerprint)
            return keyId
        }
        throw CryptoApiException(
            register.errorBody()?.string()
                ?: register.body()?.message
                ?: "设备公钥登记失败"
        )
    }

    private fun saveKeyBinding(keyId: String, fingerprint: String) {
        prefs.edit()
            .putString(KEY_ID, keyId)
            .putString(FINGERPRINT, fingerprint)
            .apply()
    }

    companion object {
        private const val PREFS = "recognition_crypto_identity"
        private const val DEVICE_ID = "device_id"
        private const val SESSION_TOKEN = "crypto_session_token"
        private const val SESSION_EXPIRES_AT = "crypto_session_expires_at"
        private const val KEY_ID = "crypto_key_id"
        private const val FINGERPRINT = "public_key_fingerprint"
        private const val EXPIRY_SKEW_MS = 30_000L
        private val KNOWN_CODES = listOf(
            "CRYPTO_SESSION_UPGRADE_REQUIRED",
            "CRYPTO_SESSION_INVALID",
            "CRYPTO_KEY_REQUIRED",
            "CRYPTO_KEY_CONFLICT"
        )
        /**
         * Lives in the companion object, so separate manager instances still serialize against one
         * another.
         */
        private val identityMutex = Mutex()
    }
}
