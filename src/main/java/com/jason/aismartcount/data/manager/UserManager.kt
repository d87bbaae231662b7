/*
 * Stores the access token, its expiry time, the refresh back-off timestamps and the phone number
 * in one Preferences DataStore. It exposes the token both as flows and as one-shot suspend reads.
 * Refresh decisions read one snapshot of the preferences and pass its values to
 * TokenRefreshPolicy. Saving a token clears the back-off timestamps and, by default, prepares the
 * device crypto identity. The clearing paths tear down that identity before wiping every key, and
 * runCatching swallows identity and logout failures so local cleanup still runs.
 */
package com.jason.aismartcount.data.manager

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.security.DeviceCryptoIdentityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 用户信息管理器
 * 职责：管理 access token 的生命周期及手机号，数据保存在 DataStore 中。
 */
class UserManager(private val context: Context) {
    private val dataStore = context.dataStore

    val tokenFlow: Flow<String?> = dataStore.data.map { prefs ->
        prefs[TOKEN_KEY]
    }

    /**
     * A null token and an empty string both count as logged out.
     */
    val isLoggedIn: Flow<Boolean> = tokenFlow.map { !it.isNullOrEmpty() }

    /**
     * 通过 Flow.first() 读取当前保存的 token
     */
    suspend fun getToken(): String? = dataStore.data.first()[TOKEN_KEY]

    /**
     * Returns 0 when no token was ever saved or after the preferences are cleared.
     */
    suspend fun getTokenExpiresAt(): Long = dataStore.data.first()[TOKEN_EXPIRES_AT_KEY] ?: 0L

    suspend fun shouldRefreshToken(now: Long = System.currentTimeMillis()): Boolean {
        // Reading one snapshot keeps the token, expiry and not-before values consistent with each
        // other, and a missing timestamp is treated as 0.
        return dataStore.data.first().let { prefs ->
            val token = prefs[TOKEN_KEY]
            val expiresAt = prefs[TOKEN_EXPIRES_AT_KEY] ?: 0L
            val refreshNotBeforeAt = prefs[TOKEN_REFRESH_NOT_BEFORE_KEY] ?: 0L
            TokenRefreshPolicy.shouldRefresh(
                hasToken = token.isNullOrBlank().not(),
                expiresAt = expiresAt,
                refreshNotBefore = refreshNotBeforeAt,
                now = now,
                refreshWindowMs = REFRESH_WINDOW_MS
            )
        }
    }

    suspend fun canAttemptTokenRefresh(
        forcedRequestStartedAt: Long? = null,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        return dataStore.data.first().let { prefs ->
            TokenRefreshPolicy.canAttemptRefresh(
                hasToken = prefs[TOKEN_KEY].isNullOrBlank().not(),
                refreshNotBefore = prefs[TOKEN_REFRESH_NOT_BEFORE_KEY] ?: 0L,
                lastFailureAt = prefs[TOKEN_REFRESH_FAILED_AT_KEY] ?: 0L,
                forcedRequestStartedAt = forcedRequestStartedAt,
                now = now,
            )
        }
    }

    /**
     * Back-off is recorded only while the stored token still equals observedToken, so a token
     * saved after the failed refresh is not throttled by that failure.
     */
    suspend fun deferTokenRefresh(
        observedToken: String,
        delayMs: Long,
        now: Long = System.currentTimeMillis(),
    ) {
        dataStore.edit { prefs ->
            if (prefs[TOKEN_KEY] == observedToken) {
                prefs[TOKEN_REFRESH_FAILED_AT_KEY] = now
                // A negative delay is raised to 0, so for example now=1000 and delayMs=-5 store a
                // not-before time of 1000.
                prefs[TOKEN_REFRESH_NOT_BEFORE_KEY] = now + delayMs.coerceAtLeast(0L)
            }
        }
    }

    suspend fun saveToken(
        token: String,
        expiresInSeconds: Int = DEFAULT_TOKEN_EXPIRES_IN_SECONDS,
        initializeCryptoSession: Boolean = true
    ) {
        val effectiveExpiresInSeconds = TokenRefreshPolicy.effectiveExpiresInSeconds(expiresInSeconds)
        // For example, an effective 1800 seconds gives an expiry of now + 1,800,000 ms.
        val expiresAt = System.currentTimeMillis() + effectiveExpiresInSeconds * 1000L
        dataStore.edit { prefs ->
            prefs[TOKEN_KEY] = token
            prefs[TOKEN_EXPIRES_AT_KEY] = expiresAt
            // Removing both back-off keys lets the new token be refreshed at once, without waiting
            // on an earlier failure.
            prefs.remove(TOKEN_REFRESH_NOT_BEFORE_KEY)
            prefs.remove(TOKEN_REFRESH_FAILED_AT_KEY)
        }
        if (initializeCryptoSession) {
            // If identity setup fails, the error is dropped and the token saved above stays
            // stored.
            runCatching {
                DeviceCryptoIdentityManager(context, RetrofitClient.apiService).getReadyIdentity(token)
            }
        }
    }

    suspend fun savePhone(phone: String) {
        dataStore.edit { it[PHONE_KEY] = phone }
    }

    suspend fun getPhone(): String? = dataStore.data.first()[PHONE_KEY]

    suspend fun clearAuthSession() {
        runCatching {
            DeviceCryptoIdentityManager(context, RetrofitClient.apiService).clearSession()
        }
        // clear() removes every key, including the phone number.
        dataStore.edit { it.clear() }
    }

    /** 退出登录：通知服务端后清除本机会话 */
    suspend fun logout() {
        // A failed server call is ignored, so the local session is cleared regardless.
        getToken()?.let { token -> runCatching { RetrofitClient.apiService.logout("Bearer $token") } }
        clearAuthSession()
    }

    suspend fun clearForAccountDeletion() {
        // This call is outside runCatching, so if it throws, the identity reset and the preference
        // wipe below do not run.
        RecognitionCacheManager(context).clearCacheAndDeleteKey()
        runCatching {
            // 删除账号时重置本机设备加密身份，失败不影响后续清理
            DeviceCryptoIdentityManager(context, RetrofitClient.apiService).resetDeviceIdentity()
        }
        dataStore.edit { it.clear() }
    }

    /**
     * 在 IO 协程中异步清除登录信息，调用方无需处于协程中
     */
    fun clearInBackground() {
        // Each call creates a new scope that no lifecycle owns, so callers cannot await or cancel
        // the clearing.
        CoroutineScope(Dispatchers.IO).launch {
            clearAuthSession()
        }
    }

    companion object {
        /**
         * 5 minutes, that is 300,000 ms.
         */
        private const val REFRESH_WINDOW_MS = 5 * 60 * 1000L
        /**
         * 30 minutes.
         */
        const val DEFAULT_TOKEN_EXPIRES_IN_SECONDS = 1800

        /**
         * The preferencesDataStore delegate keeps a single DataStore for the "user_prefs" file,
         * shared by every UserManager instance.
         */
        private val Context.dataStore by preferencesDataStore(name = "user_prefs")
        private val TOKEN_KEY = stringPreferencesKey("access_token")
        private val TOKEN_EXPIRES_AT_KEY = longPreferencesKey("access_token_expires_at")
        private val TOKEN_REFRESH_NOT_BEFORE_KEY =
            longPreferencesKey("access_token_refresh_not_before")
        private val TOKEN_REFRESH_FAILED_AT_KEY =
            longPreferencesKey("access_token_refresh_failed_at")
        private val PHONE_KEY = stringPreferencesKey("phone")
    }
}
