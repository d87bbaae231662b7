package com.jason.aismartcount.ui.navigation

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.jason.aismartcount.HostRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthEntryTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var nav: NavHostController

    private fun show(start: String) {
        compose.setContent {
            nav = rememberNavController()
            AuthGraph(nav, start)
        }
        compose.waitForIdle()
    }

    private fun route() = nav.currentBackStackEntry?.destination?.route

    private fun waitForRoute(route: String) =
        compose.waitUntil(10_000) { compose.runOnIdle { route() } == route }

    @Test
    fun agreementPageOpensAndGoesBack() {
        show(Screen.Camera.route)
        compose.runOnIdle { nav.navigate(Screen.UserAgreement.route) }
        compose.onNodeWithText("用户协议").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        waitForRoute(Screen.Camera.route)
        compose.onNodeWithText("相机页").assertExists()
    }
}
