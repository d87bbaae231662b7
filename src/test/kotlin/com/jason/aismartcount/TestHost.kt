/*
 * Gives each Robolectric test a device that can sign in against a fresh server. Before each test,
 * HostRule installs the keystore replacement, initialises RetrofitClient, starts a StandInServer
 * and clears any saved session. After the test it shuts the server down. login runs the same
 * repository calls the app makes, so its token comes from the server started in before.
 * launchSignedIn builds on login to open MainActivity. idleUntil pumps the main looper for code
 * that resumes there.
 */
package com.jason.aismartcount

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AuthRepository
import com.jason.aismartcount.ui.screen.waitShown
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreStandIn
import standin.server.StandInServer
import standin.server.smsCodeFor

/**
 * The device's part for a test: the keystore stand-in, the app's network client and a fresh
 * stand-in server on the base-URL setting. The session is cleared first: the app's DataStores live
 * as long as the JVM.
 */
class HostRule : ExternalResource() {
    /**
     * Assigned in before and released in after, so it may only be read while a test is running.
     */
    lateinit var server: StandInServer
    val context: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        AndroidKeyStoreStandIn.install()
        RetrofitClient.init(context)
        server = StandInServer.start(context)
        runBlocking { UserManager(context).clearAuthSession() }
    }

    override fun after() {
        server.shutdown()
    }

    /** Logs [phone] in the way the app does after an SMS code: code sent, read, login, token saved. */
    fun login(phone: String = "13800138000"): String = runBlocking {
        val auth = AuthRepository()
        auth.sendVerificationCode(phone).getOrThrow()
        // smsCodeFor reads the code the server issued for this phone, and the !! fails the test if
        // sendVerificationCode left none.
        val data = auth.login(phone, server.smsCodeFor(phone)!!).getOrThrow()
        // When the server gives no expiresIn, the token is saved with 1800 seconds, so a later
        // call does not land inside the refresh window.
        UserManager(context).saveToken(data.accessToken!!, data.expiresIn ?: 1800)
        data.accessToken!!
    }
}

/** Starts the app signed in and past the privacy gate, as a returning user: it opens on the camera. */
fun ComposeTestRule.launchSignedIn(host: HostRule): ActivityScenario<MainActivity> {
    runBlocking { AppSettingsManager(host.context).setPrivacyAgreed(true) }
    host.login()
    // waitShown blocks for up to 15 seconds until the title text is on screen, so callers start
    // from a drawn camera screen.
    return ActivityScenario.launch(MainActivity::class.java).also { waitShown("智能点数", 15_000) }
}

/** Runs the main looper, where the app's coroutines resume (its clock moved by [step] each round), until [done]. */
fun idleUntil(timeoutMs: Long = 5_000, step: Duration = Duration.ZERO, done: () -> Boolean) {
    // The deadline uses wall-clock time, while step moves only the looper's clock. With the
    // default zero step, each round runs just the tasks already due, and the 5 ms sleep gives
    // other threads time to finish work. done is checked first, so a condition that is already
    // true returns without idling.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(5)
    }
}
