/*
 * Pure timing rules deciding when a token refresh is due or allowed.
 */
package com.jason.aismartcount.data.manager

object TokenRefreshPolicy {
    fun effectiveExpiresInSeconds(expiresInSeconds: Int): Int {
        // Non-positive inputs such as 0 or -5 fall back to
        // UserManager.DEFAULT_TOKEN_EXPIRES_IN_SECONDS.
        return expiresInSeconds.takeIf { it > 0 } ?: UserManager.DEFAULT_TOKEN_EXPIRES_IN_SECONDS
    }

    fun shouldRefresh(
        hasToken: Boolean,
        expiresAt: Long,
        refreshNotBefore: Long,
        now: Long,
        refreshWindowMs: Long
    ): Boolean {
        if (!hasToken || now < refreshNotBefore) {
            return false
        }
        if (expiresAt <= 0) {
            return false
        }
        // Due once the remaining time fits the window: expiresAt 100000, now 70000 and window
        // 30000 give true.
        return expiresAt - now <= refreshWindowMs
    }

    fun canAttemptRefresh(
        hasToken: Boolean,
        refreshNotBefore: Long,
        lastFailureAt: Long,
        forcedRequestStartedAt: Long?,
        now: Long
    ): Boolean {
        if (!hasToken) {
            return false
        }
        if (now >= refreshNotBefore) {
            return true
        }
        // Before refreshNotBefore, a forced request may try only if it started after a recorded
        // failure.
        return forcedRequestStartedAt != null &&
            lastFailureAt > 0L &&
            forcedRequestStartedAt > lastFailureAt
    }
}
