/*
 * Keeps the bearer token on outgoing calls fresh and turns session error codes in response bodies
 * into cleared sessions and SessionEventBus events. Each call may refresh before sending and
 * retries once, after one second, on SESSION_STORE_UNAVAILABLE. A plain 401 forces a refresh and
 * replays the request once. Internal marker headers track these retries and are stripped before
 * anything reaches the network. All refreshes go through refreshIfNeeded under one shared Mutex,
 * so concurrent requests compare tokens and skip a refresh another request already finished.
 */
package com.jason.aismartcount.data.api

import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AuthApiException
import com.jason.aismartcount.data.repository.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * 认证拦截器。
 *
 * - 在调用需要认证的 API 之前检查 Token 是否需要刷新，需要时先刷新
 * - 检测 401 状态码后触发 Token 刷新，刷新成功后重试原请求
 * - 会话失效、被替换或服务繁忙时通过 SessionEventBus 发出事件
 */
class TokenRefreshInterceptor(
    private val userManager: UserManager,
    private val authRepository: AuthRepository
) : Interceptor {

    companion object {
        /**
         * Held in the companion, so every interceptor instance waits on the same lock for
         * refreshes.
         */
        private val refreshMutex = Mutex()
        /**
         * Passed to deferTokenRefresh after every failed refresh: 60_000 ms, one minute.
         */
        private const val REFRESH_FAILURE_BACKOFF_MS = 60_000L
        /**
         * Marker headers exist only on the Request objects kept here; withoutInternalHeaders
         * removes both before each chain.proceed.
         */
        private const val REPLAY_HEADER = "X-Auth-Replayed"
        private const val STORE_RETRY_HEADER = "X-Session-Store-Retried"
    }

    /**
     * runBlocking holds the OkHttp thread so suspend calls such as the Mutex, delay and
     * refreshToken can run inside the synchronous intercept.
     */
    override fun intercept(chain: Interceptor.Chain): Response = runBlocking {
        // Taken before any refresh, so a forced refresh can tell canAttemptTokenRefresh when this
        // request began.
        val requestStartedAt = System.currentTimeMillis()
        val originalRequest = chain.request()
        // The refresh endpoint passes straight through, so it is never itself refreshed, retried
        // or replayed.
        if (isRefreshRequest(originalRequest)) {
            return@runBlocking chain.proceed(originalRequest)
        }

        val tokenBeforeRequest = userManager.getToken()
        val shouldHandle = !tokenBeforeRequest.isNullOrBlank() && userManager.shouldRefreshToken()
        // Set when a refresh ran before sending, and the 401 branch below then skips replay, so
        // one call refreshes at most once.
        val proactiveRefreshAttempted = shouldHandle
        // 只有主动刷新过时才替换请求中的 Token
        val requestWithToken = if (shouldHandle) {
            refreshIfNeeded(tokenBeforeRequest, force = false, requestStartedAt = requestStartedAt)
            // The refresh result is ignored. The request carries whatever token is stored
            // afterwards, or no Authorization header if the session was cleared.
            withLatestToken(originalRequest, userManager.getToken())
        } else {
            originalRequest
        }
        val response = chain.proceed(withoutInternalHeaders(requestWithToken))
        var effectiveRequest = requestWithToken
        var effectiveResponse = response
        var errorCode = errorCode(effectiveResponse)

        // Only one retry happens, because the header put on effectiveRequest marks that the retry
        // was already made.
        if (errorCode == "SESSION_STORE_UNAVAILABLE" && effectiveRequest.header(STORE_RETRY_HEADER) == null) {
            // The first response is closed before the chain proceeds a second time.
            effectiveResponse.close()
            delay(1_000)
            effectiveRequest = effectiveRequest.newBuilder()
                .header(STORE_RETRY_HEADER, "1")
                .build()
            effectiveResponse = chain.proceed(withoutInternalHeaders(effectiveRequest))
            errorCode = errorCode(effectiveResponse)
        }

        // Session codes are checked before the 401 logic, so they end the call with their event
        // and no refresh is tried.
        when (errorCode) {
            "SESSION_INVALID" -> {
                userManager.clearAuthSession()
                SessionEventBus.emit(SessionEvent.Expired)
                return@runBlocking effectiveResponse
            }
            "SESSION_STORE_UNAVAILABLE" -> {
                SessionEventBus.emit(SessionEvent.ServiceBusy)
                return@runBlocking effectiveResponse
            }
            "SESSION_REPLACED" -> {
                userManager.clearAuthSession()
                SessionEventBus.emit(SessionEvent.Replaced)
                return@runBlocking effectiveResponse
            }
        }

        // Only an unmarked 401 with no earlier refresh in this call leads to a forced refresh.
        if (effectiveResponse.code != 401 || effectiveRequest.header(REPLAY_HEADER) != null || proactiveRefreshAttempted) {
            return@runBlocking effectiveResponse
        }
        // The token actually sent is preferred. For example, if the request sent "Bearer abc"
        // while the store now holds "xyz", refreshIfNeeded sees the mismatch and returns true
        // without calling the server, and the replay uses xyz.
        val refreshBase = bearerToken(effectiveRequest) ?: tokenBeforeRequest
        if (refreshBase.isNullOrBlank()) {
            return@runBlocking effectiveResponse
        }
        val handled = refreshIfNeeded(refreshBase, force = true, requestStartedAt = requestStartedAt)
        if (!handled) {
            return@runBlocking effectiveResponse
        }
        effectiveResponse.close()
        val replayRequest = effectiveRequest.newBuilder()
            .header(REPLAY_HEADER, "1")
            .apply {
                // If no token is stored, the Authorization header from the earlier request stays
                // on the replay.
                val latestToken = userManager.getToken()
                if (latestToken != null) {
                    header("Authorization", "Bearer $latestToken")
                }
            }
            .build()
        effectiveResponse = chain.proceed(withoutInternalHeaders(replayRequest))
        // The replay raises the same events, but its response is returned whatever it holds and is
        // never retried again.
        when (errorCode(effectiveResponse)) {
            "SESSION_REPLACED" -> {
                userManager.clearAuthSession()
                SessionEventBus.emit(SessionEvent.Replaced)
            }
            "SESSION_STORE_UNAVAILABLE" -> SessionEventBus.emit(SessionEvent.ServiceBusy)
            "SESSION_INVALID" -> {
                userManager.clearAuthSession()
                SessionEventBus.emit(SessionEvent.Expired)
            }
        }
        effectiveResponse
    }

    /**
     * 主动刷新接近过期的 Token。
     *
     * 没有 Token 或刷新失败时返回 false；无需刷新时返回 true。
     */
    suspend fun refreshIfExpiring(): Boolean {
        // With no token it returns false. If no refresh is due it returns true without taking the
        // lock.
        val token = userManager.getToken() ?: return false
        if (!userManager.shouldRefreshToken()) return true
        return refreshIfNeeded(token, force = false, requestStartedAt = System.currentTimeMillis())
    }

    /**
     * Returns true when another request already changed the token, when a non-forced refresh is
     * not due, or when the refresh succeeded. Returns false when no token is stored, when
     * canAttemptTokenRefresh refuses, or when the refresh fails.
     */
    private suspend fun refreshIfNeeded(
        observedToken: String,
        force: Boolean,
        requestStartedAt: Long
    ): Boolean = refreshMutex.withLock {
        val currentToken = userManager.getToken() ?: return@withLock false
        // Token 已被其他请求刷新过
        if (currentToken != observedToken) return@withLock true
        // Forced refreshes pass the request start time and proactive ones pass null.
        if (!userManager.canAttemptTokenRefresh(if (force) requestStartedAt else null)) return@withLock false
        if (!force && !userManager.shouldRefreshToken()) return@withLock true

        // A store-unavailable failure gets one more try after one second; any other result is kept
        // as it is.
        val refreshResult = authRepository.refreshToken(currentToken).let { firstResult ->
            val firstException = firstResult.exceptionOrNull() as? AuthApiException
            if (firstException?.code == "SESSION_STORE_UNAVAILABLE") {
                delay(1_000)
                authRepository.refreshToken(currentToken)
            } else {
                firstResult
            }
        }
        // On success the new token is saved, with the default lifetime when expiresIn is absent.
        // On failure, refresh for this token is deferred before the error is mapped to an event.
        refreshResult.fold(
            onSuccess = { data ->
                userManager.saveToken(
                    token = data.accessToken!!,
                    expiresInSeconds = data.expiresIn ?: UserManager.DEFAULT_TOKEN_EXPIRES_IN_SECONDS,
                    initializeCryptoSession = false
                )
                true
            },
            onFailure = { error ->
                val authException = error as? AuthApiException
                userManager.deferTokenRefresh(currentToken, REFRESH_FAILURE_BACKOFF_MS)
                when (authException?.code) {
                    "SESSION_INVALID" -> {
                        userManager.clearAuthSession()
                        SessionEventBus.emit(SessionEvent.Expired)
                        return@fold false
                    }
                    "SESSION_STORE_UNAVAILABLE" -> {
                        SessionEventBus.emit(SessionEvent.ServiceBusy)
                        return@fold false
                    }
                    "SESSION_REPLACED" -> {
                        userManager.clearAuthSession()
                        SessionEventBus.emit(SessionEvent.Replaced)
                        return@fold false
                    }
                }
                if (authException?.httpStatus == 401) {
                    userManager.clearAuthSession()
                    SessionEventBus.emit(SessionEvent.Expired)
                    false
                } else {
                    if (authException != null) {
                        SessionEventBus.emit(SessionEvent.ServiceBusy)
                    } else {
                        SessionEventBus.emit(SessionEvent.NetworkUnavailable)
                    }
                    false
                }
            }
        )
    }

    /**
     * Matches the exact encoded path, so the query string plays no part.
     */
    private fun isRefreshRequest(request: Request): Boolean =
        request.url.encodedPath == "/api/v1/auth/refresh-token"

    /**
     * A header without the "Bearer " prefix is returned whole.
     */
    private fun bearerToken(request: Request): String? =
        request.header("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }

    /**
     * A null or blank token removes the header rather than sending an empty bearer.
     */
    private fun withLatestToken(request: Request, token: String?): Request {
        return if (token.isNullOrBlank()) {
            request.newBuilder().removeHeader("Authorization").build()
        } else {
            request.newBuilder().header("Authorization", "Bearer $token").build()
        }
    }

    private fun withoutInternalHeaders(request: Request): Request =
        request.newBuilder()
            .removeHeader(REPLAY_HEADER)
            .removeHeader(STORE_RETRY_HEADER)
            .build()

    private fun errorCode(response: Response): String? {
        // peekBody reads up to 256 KiB without using up the body, so the caller can still read it.
        val body = runCatching { response.peekBody(256 * 1024).string() }.getOrNull()
        if (body.isNullOrBlank()) return null
        // Looks in code, then error_code, then error.code. For example,
        // {"error":{"code":"SESSION_REPLACED"}} yields SESSION_REPLACED, and a body that is not
        // JSON yields null.
        return runCatching {
            val json = JSONObject(body)
            json.optString("code").takeIf { it.isNotBlank() }
                ?: json.optString("error_code").takeIf { it.isNotBlank() }
                ?: json.optJSONObject("error")?.optString("code")?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }
}
