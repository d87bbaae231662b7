package com.jason.aismartcount.ui.navigation

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.PrivacyInitializer
import com.jason.aismartcount.data.manager.UserManager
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

@RunWith(RobolectricTestRunner::class)
class AuthEntryTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var nav: NavHostController
    private val userManager get() = UserManager(host.context)

    private fun show(start: String) {
        compose.setContent {
            nav = rememberNavController()
            AuthGraph(nav, start)
        }
        compose.waitForIdle()
    }

    private fun route() = nav.currentBackStackEntry?.destination?.route

    private fun waitForRoute(route: String) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); compose.runOnIdle { route() } == route }

    private fun simLine(number: String?) {
        val telephony = host.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setLine1Number(number)
    }

    @Test
    fun privacyConsentIsAskedOnceThenPassedStraightOn() {
        val settings = AppSettingsManager(host.context)
        runBlocking { settings.setPrivacyAgreed(false) }
        show(Screen.PrivacyGate.route)

        compose.onNodeWithText("同意").performClick()
        waitForRoute(Screen.Login.route)
        assertTrue(runBlocking { settings.getPrivacyAgreed() })
        assertTrue(PrivacyInitializer.isInitialized())

        // A later start: the gate lets the user through without asking.
        compose.runOnIdle { nav.navigate(Screen.PrivacyGate.route) }
        waitForRoute(Screen.Login.route)
        compose.onNodeWithText("同意").assertDoesNotExist()
    }

    @Test
    fun agreementPageOpensAndGoesBack() {
        show(Screen.Camera.route)
        compose.runOnIdle { nav.navigate(Screen.UserAgreement.route) }
        compose.onNodeWithText("用户协议").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        waitForRoute(Screen.Camera.route)
        compose.onNodeWithText("相机页").assertExists()
    }

    @Test
    fun storedTokenGoesStraightToCamera() {
        host.login()
        show(Screen.LoginEntry.route)
        waitForRoute(Screen.Camera.route)
        assertEquals(listOf(null, Screen.Camera.route), nav.currentBackStack.value.map { it.destination.route })
    }

    @Test
    fun oneClickLoginSignsInTheSimNumber() {
        simLine("+8613700137000")
        show(Screen.LoginEntry.route)
        compose.waitUntil(5_000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val page = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("137****7000", shadowOf(page).message.toString())

        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForRoute(Screen.Camera.route)
        assertEquals("13700137000", runBlocking { userManager.getPhone() })
        assertNotNull(runBlocking { userManager.getToken() })
    }

    @Test
    fun afterLogoutANewStartDoesNotLogInAgain() {
        val token = host.login()
        runBlocking { userManager.logout() }
        assertEquals("SESSION_INVALID", host.server.sessions[token]!!.endedWith)

        // No token and no SIM number for one-click: the SMS login page.
        show(Screen.LoginEntry.route)
        waitForRoute(Screen.Login.route)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
