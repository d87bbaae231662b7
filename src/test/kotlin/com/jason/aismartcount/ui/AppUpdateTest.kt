/*
 * Checks the in-app update prompt against the release the test server publishes. The first test
 * calls the version rule directly. The other two publish a release and sign in, then compose
 * either the update host alone or a small NavHost that holds the update page. The host rule is
 * ordered before the compose rule, so the server and the login exist before any content is set.
 */
package com.jason.aismartcount.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.ui.components.AppUpdateCheckHost
import com.jason.aismartcount.ui.navigation.AppUpdateDestination
import com.jason.aismartcount.ui.navigation.Screen
import com.jason.aismartcount.ui.screen.waitShown
import com.jason.aismartcount.utils.shouldPromptAppUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.publishRelease

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun onlyANewerVersionThatTheServerCallsNeededPrompts() {
        // The test expects versions compared part by part as numbers: 9 < 10 in the second place,
        // so 1.10.0 is newer than 1.9.2 even though it sorts lower as text.
        assertTrue(shouldPromptAppUpdate("1.9.2", "1.10.0", needUpdate = true))
        // A leading v and a -beta suffix must not stop 1.0.1 from counting as newer than 1.0.
        assertTrue(shouldPromptAppUpdate("v1.0", "1.0.1-beta", needUpdate = true))
        // Missing trailing parts are expected to count as zero, so 1.2 equals 1.2.0 and no prompt
        // shows.
        assertFalse(shouldPromptAppUpdate("1.2", "1.2.0", needUpdate = true))
        assertFalse(shouldPromptAppUpdate("1.10.0", "1.9.9", needUpdate = true))
        // A newer version alone is not enough, because the server's needUpdate flag must also be
        // true.
        assertFalse(shouldPromptAppUpdate("1.0.0", "2.0.0", needUpdate = false))
    }

    @Test
    fun newerReleasePromptsOnceLoggedInAndUpdateNowOpensItsDownload() {
        val url = "${host.server.baseUrl}/downloads/app-1.1.0.apk"
        host.server.publishRelease("1.1.0", mandatory = false, downloadUrl = url, notes = "修复若干问题")
        host.login()
        compose.setContent { AppUpdateCheckHost() }

        compose.waitShown("发现新版本 1.1.0")
        compose.onNodeWithText("立即更新").performClick()
        // The click should start a view intent for the release's download URL, which the
        // activity's shadow records instead of launching.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)

        // Dismissing a release that is not mandatory removes the prompt.
        compose.onNodeWithText("稍后更新").performClick()
        compose.onNodeWithText("发现新版本 1.1.0").assertDoesNotExist()
    }

    @Test
    fun mandatoryUpdateBlocksBackOnTheUpdatePage() {
        host.server.publishRelease("2.0.0", mandatory = true, downloadUrl = "${host.server.baseUrl}/downloads/app-2.0.0.apk")
        host.login()
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") {}
                composable(Screen.AppUpdate.route) { with(AppUpdateDestination(nav)) { invoke(it) } }
            }
        }
        // Navigation has to run on the main thread.
        compose.runOnUiThread { nav.navigate(Screen.AppUpdate.route) }

        compose.waitShown("发现新版本 2.0.0")
        // A mandatory release offers no later option and no back arrow, and the system back press
        // below must leave the route unchanged.
        compose.onNodeWithText("稍后更新").assertDoesNotExist()
        compose.onNodeWithContentDescription("返回").assertDoesNotExist()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals(Screen.AppUpdate.route, nav.currentDestination?.route)
    }
}
