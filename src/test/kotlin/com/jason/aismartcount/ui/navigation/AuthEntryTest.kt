/*
 * Tests app start-up and session handling through AuthGraph, driven by GraphDriver, with the test
 * server behind the host rule. Each test first sets stored state (privacy flag, token, SIM
 * number), then shows the graph at a start route and waits for where it lands. The one-click
 * dialog is a platform AlertDialog, read through its Robolectric shadow. The replaced-session test
 * makes an authenticated API call, so the session event reaches the collector that AuthGraph
 * starts.
 */
package com.jason.aismartcount.ui.navigation

import android.app.AlertDialog
import android.content.Context
import android.telephony.TelephonyManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.api.RetrofitClient
import com.jason.aismartcount.data.api.SessionEvent
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.PrivacyInitializer
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.DeviceCryptoSessionRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Start-up and session: privacy gate, web pages, login entry with one-click, logout, session events. */
@RunWith(RobolectricTestRunner::class)
class AuthEntryTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Built with the class. It only holds the rule, and its nav is set by show.
     */
    private val app = GraphDriver(compose)
    /**
     * A getter, so each use builds a manager over the current context.
     */
    private val userManager get() = UserManager(host.context)

    private fun simLine(number: String?) {
        val telephony = host.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setLine1Number(number)
    }

    @Test
    fun privacyConsentIsAskedOnceThenPassedStraightOn() {
        val settings = AppSettingsManager(host.context)
        // Starts with consent not given, so the gate shows its consent button.
        runBlocking { settings.setPrivacyAgreed(false) }
        app.show(Screen.PrivacyGate.route)

        app.click("同意")
        app.waitForRoute(Screen.Login.route)
        assertTrue(runBlocking { settings.getPrivacyAgreed() })
        assertTrue(PrivacyInitializer.isInitialized())

        // A later start: the gate lets the user through without asking.
        app.navigate(Screen.PrivacyGate.route)
        app.waitForRoute(Screen.Login.route)
        // With consent stored, the gate never showed its button on the second visit.
        compose.onNodeWithText("同意").assertDoesNotExist()
    }

    @Test
    fun agreementPageOpensAndGoesBack() {
        app.show(Screen.Camera.route)
        app.navigate(Screen.UserAgreement.route)
        app.waitForText("用户协议")
        compose.onNodeWithContentDescription("返回").performClick()
        app.waitForRoute(Screen.Camera.route)
    }

    @Test
    fun storedTokenGoesStraightToCamera() {
        host.login()
        app.show(Screen.LoginEntry.route)
        app.waitForRoute(Screen.Camera.route)
        // The entry page must not stay under the camera on the back stack.
        assertEquals(listOf(Screen.Camera.route), app.backStack())
    }

    @Test
    fun oneClickLoginSignsInTheSimNumber() {
        simLine("+8613700137000")
        app.show(Screen.LoginEntry.route)
        compose.waitUntil(5_000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val page = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog shows the SIM number masked.
        assertEquals("137****7000", shadowOf(page).message.toString())

        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.waitForRoute(Screen.Camera.route)
        // The stored phone drops the +86 prefix that the SIM reported.
        assertEquals("13700137000", runBlocking { userManager.getPhone() })
        assertNotNull(runBlocking { userManager.getToken() })
    }

    @Test
    fun afterLogoutANewStartDoesNotLogInAgain() {
        val token = host.login()
        runBlocking { userManager.logout() }
        // Logging out ends the server session with this reason.
        assertEquals("SESSION_INVALID", host.server.sessions[token]!!.endedWith)

        // No token and no SIM number for one-click: the SMS login page.
        app.show(Screen.LoginEntry.route)
        app.waitForRoute(Screen.Login.route)
        // No dialog means one-click login was not offered.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun replacedSessionShowsToastAndReturnsToLoginWithEmptyStack() {
        val token = host.login("13900139000")
        app.show(Screen.Camera.route)
        app.navigate(Screen.UserAgreement.route)
        // The server marks this phone's session as replaced. The next call with the old token
        // finds this out.
        host.server.replaceSessionOf("13900139000")

        // Any authenticated call would do here; its response is what raises the session event.
        runBlocking { RetrofitClient.apiService.createDeviceCryptoSession("Bearer $token", DeviceCryptoSessionRequest("d1")) }

        app.waitForRoute(Screen.Login.route)
        assertEquals(SessionEvent.Replaced.message, ShadowToast.getTextOfLatestToast())
        // The session handler clears the back stack down to login.
        assertEquals(listOf(Screen.Login.route), app.backStack())
    }
}
