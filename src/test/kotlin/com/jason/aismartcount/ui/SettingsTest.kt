/*
 * Drives the settings screen on its own, with callbacks that record what was tapped, and checks
 * stored settings, cache size, material refresh, logout and account deactivation against the test
 * server. open() composes SettingsScreen with callbacks that append a tag to called, so a test can
 * assert which rows fired and in what order. Stored settings are read back through a new
 * AppSettingsManager on every access. The logout test instead launches the whole app signed in.
 */
package com.jason.aismartcount.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.MainActivity
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AuthRepository
import com.jason.aismartcount.launchSignedIn
import com.jason.aismartcount.ui.screen.SettingsScreen
import com.jason.aismartcount.ui.screen.waitLooping
import com.jason.aismartcount.ui.screen.waitShown
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.materials
import standin.server.publishMaterialCategories

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Tags from the screen's callbacks, in the order they fire.
     */
    private val called = mutableListOf<String>()
    /**
     * This is a getter, so each read builds a new manager over the same context.
     */
    private val settings get() = AppSettingsManager(host.context)

    @Before
    fun defaults() = runBlocking {
        settings.setCameraSound(true)
        settings.setRegionPreselectionMode(RegionPreselectionMode.SHOW_AND_COUNT)
    }

    private fun open() {
        compose.setContent {
            SettingsScreen(
                onBack = { called += "back" }, onLogin = { called += "login" }, onAbout = { called += "about" },
                onAppUpdate = { called += "update" }, onUserAgreement = { called += "agreement" },
                onPrivacyPolicy = { called += "privacy" }
            )
        }
        compose.waitForIdle()
    }

    /**
     * Scrolls first, because the click needs the row to be on screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String) = compose.waitShown(text)

    @Test
    fun switchAndChoiceAreStoredAndRowsCallTheirPages() {
        open()
        tap("拍照声音")
        tap("识别框预选")
        compose.onNodeWithText("关闭").performClick()
        // Each value is polled for up to 5 s, so the check does not depend on when the saves
        // finish.
        compose.waitUntil(5_000) { runBlocking { !settings.getCameraSound() } }
        compose.waitUntil(5_000) { runBlocking { settings.getRegionPreselectionMode() == RegionPreselectionMode.OFF } }

        listOf("隐私政策", "用户协议", "关于我们", "检查更新").forEach { tap(it) }
        // Only the four page rows should have fired, in the order they were tapped.
        assertEquals(listOf("privacy", "agreement", "about", "update"), called)
    }

    @Test
    fun clearingTheCacheDropsItsSize() {
        // 3 shl 20 is 3,145,728 bytes, which the screen should show as 3 MB. mkdirs creates the
        // pictures folder before the write.
        File(host.context.cacheDir, "pictures/result.png").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3 shl 20))
        open()
        waitFor("3 MB")
        tap("清空缓存")
        // Confirms in the dialog, after which the size must read 0 MB.
        compose.onNodeWithText("清空").performClick()
        waitFor("0 MB")
    }

    @Test
    fun materialUpdateReportsTheServersCategories() {
        // Adds a copy of the first server category with a new id and name, so the server's list
        // grows by one.
        host.server.publishMaterialCategories { list ->
            list.add(list[0].deepCopy().asJsonObject.apply { addProperty("id", "added_on_server"); addProperty("name", "新材料") })
        }
        open()
        tap("材料更新")
        // The server's list and the manual-count entry the app adds to it.
        waitFor("刷新成功，已更新 ${host.server.materials.categories.size() + 1} 个材料类别")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun logoutEndsTheSessionAndGoesToLogin() {
        // Through the app as it is joined: MainActivity, NavGraph and its SettingsDestination.
        compose.launchSignedIn(host)
        compose.onNodeWithContentDescription("菜单").performClick()
        tap("系统设置")
        tap("退出登录")
        // The confirm button is the last node with this text, after the row that opened the
        // dialog.
        compose.onAllNodesWithText("退出登录").onLast().performClick()
        compose.waitShown("密码登录", 15_000)
        // Logging out must clear the stored token.
        assertNull(runBlocking { UserManager(host.context).getToken() })

        // A new start stays on the login page.
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitShown("密码登录", 15_000)
    }

    @Test
    fun deactivatedAccountEndsInLoginAndCanNoLongerLogIn() {
        val phone = "13700137000"
        host.login(phone)
        // Setting a known password means the failed login at the end proves the account is gone,
        // not that the password was wrong.
        host.server.users[phone]!!.password = "abcd1234"
        open()
        tap("注销账号")
        compose.onNodeWithText("注销").performClick()
        // Deactivation should call onLogin and no other callback.
        compose.waitLooping { called == listOf("login") }

        assertNull(runBlocking { UserManager(host.context).getToken() })
        assertFalse(host.server.users.containsKey(phone))
        val again = runBlocking { AuthRepository().loginWithPassword(phone, "abcd1234") }
        assertTrue(again.isFailure)
    }
}
