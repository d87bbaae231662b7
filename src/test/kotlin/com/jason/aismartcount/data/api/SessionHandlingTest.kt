/*
 * Checks how the network client reacts when a session is expired, close to expiry, replaced by
 * another login or ended. It also covers the pure TokenRefreshPolicy rules. Each test logs in
 * through HostRule, changes the server's session table, makes one API call, and then reads the
 * saved token, the server's session records or SessionEventBus. A refresh is counted from the
 * server's side: a superseded session is ended with SUPERSEDED, so refreshCalls goes up by one for
 * each refresh.
 */
package com.jason.aismartcount.data.api

import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.TokenRefreshPolicy
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.DeviceCryptoSessionRequest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionHandlingTest {
    @get:Rule val host = HostRule()

    /**
     * A getter, so every read builds a new UserManager. The tests rely on these instances all
     * seeing the same saved session.
     */
    private val userManager get() = UserManager(host.context)

    private fun refreshCalls() = host.server.sessions.values.count { it.endedWith == "SUPERSEDED" }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCallReplayed() = runBlocking {
        val first = host.login()
        // Only the server treats this token as expired. Locally it still has its 1800 seconds, so
        // the refresh must be triggered by the server's reply and not by the local clock.
        host.server.expire(first)

        // The call goes out with the old token. The client has to refresh and replay it for the
        // response to succeed.
        val response = RetrofitClient.apiService.logout("Bearer $first")

        assertTrue(response.isSuccessful)
        val second = userManager.getToken()
        assertNotEquals(first, second)
        // Exactly one refresh: the replayed request did not start a second one.
        assertEquals(1, refreshCalls())
        // The replay carried the new token: the server ended that session, not the old one.
        assertEquals("SESSION_INVALID", host.server.sessions[second]!!.endedWith)
    }

    @Test
    fun tokenNearExpiryIsRefreshedBeforeTheCall() = runBlocking {
        val first = host.login()
        // The server gave this token only two minutes: inside the app's five-minute refresh window.
        userManager.saveToken(first, expiresInSeconds = 120, initializeCryptoSession = false)

        val response = RetrofitClient.apiService.createDeviceCryptoSession("Bearer $first", DeviceCryptoSessionRequest("d1"))

        assertTrue(response.isSuccessful)
        assertNotEquals(first, userManager.getToken())
        assertEquals(1, refreshCalls())
    }

    @Test
    fun replacedSessionIsClearedAndAnnounced() = runBlocking {
        val token = host.login("13900139000")
        // Starting UNDISPATCHED subscribes the collector on this thread right away, so it is
        // already listening before the call below can emit.
        val event = async(start = CoroutineStart.UNDISPATCHED) { SessionEventBus.events.first() }
        // After this, the server no longer treats this token as the phone's current session.
        host.server.replaceSessionOf("13900139000")

        RetrofitClient.apiService.createDeviceCryptoSession("Bearer $token", DeviceCryptoSessionRequest("d1"))

        assertEquals(SessionEvent.Replaced, withTimeout(5_000) { event.await() })
        // A replaced session is announced and the saved token is removed, with no refresh attempt.
        assertNull(userManager.getToken())
    }

    @Test
    fun endedSessionIsClearedAsExpired() = runBlocking {
        val token = host.login()
        // Ending the session directly with SESSION_INVALID, unlike expire above, makes the app
        // clear the session as expired instead of refreshing it.
        host.server.sessions[token]!!.endedWith = "SESSION_INVALID"
        val event = async(start = CoroutineStart.UNDISPATCHED) { SessionEventBus.events.first() }

        RetrofitClient.apiService.createDeviceCryptoSession("Bearer $token", DeviceCryptoSessionRequest("d1"))

        assertEquals(SessionEvent.Expired, withTimeout(5_000) { event.await() })
        assertFalse(userManager.isLoggedIn.first())
    }

    @Test
    fun refreshPolicyWindowAndBackOff() {
        val now = 1_000_000L
        val window = 300_000L
        // With now = 1,000,000 and a 300,000 ms window, an expiry at exactly now + 300,000
        // refreshes and one ms later does not. So the window edge is inclusive.
        assertTrue(TokenRefreshPolicy.shouldRefresh(true, now + window, 0L, now, window))
        assertFalse(TokenRefreshPolicy.shouldRefresh(true, now + window + 1, 0L, now, window))
        // A third argument that is later than now blocks the refresh even for a token one ms from
        // expiry. The first argument set to false never refreshes.
        assertFalse(TokenRefreshPolicy.shouldRefresh(true, now + 1, now + 60_000, now, window))
        assertFalse(TokenRefreshPolicy.shouldRefresh(false, now + 1, 0L, now, window))
        // Backed off: only a forced request that started after the failure may try again.
        assertFalse(TokenRefreshPolicy.canAttemptRefresh(true, now + 60_000, now - 10, null, now))
        assertFalse(TokenRefreshPolicy.canAttemptRefresh(true, now + 60_000, now - 10, now - 20, now))
        assertTrue(TokenRefreshPolicy.canAttemptRefresh(true, now + 60_000, now - 10, now - 5, now))
        // An expiresIn of zero is treated as 1800 seconds.
        assertEquals(1800, TokenRefreshPolicy.effectiveExpiresInSeconds(0))
    }
}
