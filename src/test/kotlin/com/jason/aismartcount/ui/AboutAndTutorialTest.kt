/*
 * Opens the About and Tutorial destinations in a small NavHost with an empty home route. It checks
 * that each shows its content and returns home when the back button is pressed. graph runs before
 * every test and captures the NavHostController created during composition. openThenBack uses it
 * to navigate from the test thread.
 */
package com.jason.aismartcount.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.jason.aismartcount.ui.navigation.AboutUsDestination
import com.jason.aismartcount.ui.navigation.Screen
import com.jason.aismartcount.ui.navigation.TutorialDestination
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutAndTutorialTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Set during the first composition in graph. It is not initialised until setContent has
     * composed.
     */
    private lateinit var nav: NavHostController

    @Before
    fun graph() {
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") {}
                // Each destination object is invoked with the back-stack entry, the same way the
                // app's graph invokes it.
                composable(Screen.AboutUs.route) { AboutUsDestination(nav).invoke(this, it) }
                composable(Screen.Tutorial.route) { with(TutorialDestination(nav)) { invoke(it) } }
            }
        }
    }

    private fun openThenBack(route: String, check: () -> Unit) {
        // navigate must run on the main thread. waitForIdle lets the new screen compose before
        // check runs.
        compose.runOnUiThread { nav.navigate(route) }
        compose.waitForIdle()
        check()
        // The top-bar back button must pop this screen and leave home as the current route.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForIdle()
        assertEquals("home", nav.currentDestination?.route)
    }

    @Test
    fun aboutUsShowsTheAppsNameLogoAndVersion() = openThenBack(Screen.AboutUs.route) {
        compose.onNodeWithText("智能点数").assertExists()
        compose.onNodeWithContentDescription("应用图标").assertExists()
        compose.onNodeWithText("版本 1.0.0").assertExists()
    }

    @Test
    fun tutorialShowsTheStepsOfACount() = openThenBack(Screen.Tutorial.route) {
        compose.onNodeWithText("使用教程").assertExists()
        compose.onNodeWithText("拍照或从相册选择图片").assertExists()
        compose.onNodeWithText("历史与表单").assertExists()
    }
}
