/*
 * Drives the whole app on Robolectric. Each test launches MainActivity and waits for text by
 * looping the main thread. It then taps by visible text, presses Back, and checks the stored
 * settings and token. HostRule supplies the context and the test server, which each test seeds
 * with forms, feedback, replies or history so that every page has something to open.
 */
package com.jason.aismartcount

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.FormRepository
import com.jason.aismartcount.ui.screen.waitLooping
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.server.addHistoryRecord
import standin.server.feedback
import standin.server.replyToFeedback

/** The app as it starts: MainActivity, MainAppContent and NavGraph against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val host = HostRule()
    // The app's effects resume on the main thread, as a LaunchedEffect does on a device; the
    // rule's default dispatcher can resume NavGraph's session collector on OkHttp's thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    /**
     * Using onAllNodes means that zero or several matches both give an answer without throwing.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, timeoutMs: Long = 15_000) = compose.waitLooping(timeoutMs) { shown(text) }

    private fun tap(text: String) {
        waitFor(text)
        // Clicks the first match when the text occurs more than once on screen.
        compose.onAllNodesWithText(text)[0].performClick()
    }

    /**
     * Every back step waits for a text from the page it should return to, so a missed navigation
     * fails at that step.
     */
    private fun back(expected: String) {
        Espresso.pressBack()
        waitFor(expected)
    }

    @Test
    fun freshStartPassesThePrivacyGateToTheSmsLogin() {
        ActivityScenario.launch(MainActivity::class.java)
        // Accepting the privacy dialog must persist the agreement, which is checked through
        // AppSettingsManager below.
        tap("同意")

        // No stored token and no SIM line for one-click: the SMS login page.
        waitFor("密码登录")
        assertTrue(runBlocking { AppSettingsManager(host.context).getPrivacyAgreed() })
    }

    @Test
    fun startWithAStoredTokenLandsOnTheCamera() {
        compose.launchSignedIn(host)
        assertTrue(!shown("同意") && !shown("密码登录"))
    }

    /**
     * history_detail and note have no entry among the app's pieces (the list opens a record in
     * place); the privacy gate and the code pages are walked by the start and sign-in tests.
     */
    @Test
    fun everyPageOpensFromItsEntryAndBackReturns() {
        val scenario = compose.launchSignedIn(host)
        runBlocking {
            // Seeds one saved form and one feedback before any page opens, so the form and
            // feedback lists have an entry to tap.
            FormRepository(host.context).saveForm(FormModel(formName = "一号楼", companyName = "甲公司", summaryRows = emptyList(), records = emptyList(), notes = ""))
            FeedbackRepository().submitFeedback("识别结果偏少").getOrThrow()
        }
        // single() fails the test if seeding left anything other than exactly one feedback.
        host.server.replyToFeedback(host.server.feedback.feedbacks.single().id, "已优化识别")
        host.server.addHistoryRecord(host.server.users.values.single(), null, "circle", listOf(mapOf("x" to 5f, "y" to 5f, "r" to 3f)))

        tap("历史"); waitFor("识别记录")
        compose.onNodeWithContentDescription("品类设置").performClick(); waitFor("类别设置")
        back("识别记录")
        // Selects all and generates a form from the seeded history record, then backs out to the
        // list.
        tap("编辑"); tap("全选"); tap("生成表单"); waitFor("保存表单"); back("完成")
        tap("完成"); back(CAMERA)

        fun menu(item: String) {
            if (!shown(item)) compose.onNodeWithContentDescription("菜单").performClick()
            tap(item)
        }
        menu("系统设置"); waitFor("设置")
        tap("关于我们"); waitFor("版本 1.0.0"); back("检查更新")
        tap("检查更新"); waitFor("当前版本 1.0.0"); back("关于我们")
        tap("用户协议"); waitFor("用户协议"); back("关于我们")
        tap("隐私政策"); waitFor("隐私政策"); back("关于我们")
        back(CAMERA)

        menu("表单历史"); tap("一号楼"); waitFor("公司名称：甲公司"); back("制单记录"); back(CAMERA)
        menu("意见反馈"); tap("我的客服"); waitFor("微信客服"); back("意见反馈"); back(CAMERA)
        menu("使用教程"); waitFor("使用教程"); back(CAMERA)

        menu("消息通知"); tap("已优化识别"); waitFor("反馈详情"); back("会员限时优惠")
        tap("会员限时优惠"); waitFor("通知详情")
        // The notice's page opens in the web view under the same title.
        tap("查看详情"); compose.waitLooping(15_000) { !shown("查看详情") }
        back("查看详情"); back("消息通知"); back(CAMERA)

        menu("立即开通"); waitFor("会员中心"); tap("我的订单"); waitFor("暂无订单"); back("会员中心"); back(CAMERA)

        // Logging out leads to the login entry, then the SMS login page with its own entries.
        menu("退出登录")
        // The menu item opens a confirmation with a second node showing the same text, and index 1
        // is that second node.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("退出登录").fetchSemanticsNodes().size > 1 }
        compose.onAllNodesWithText("退出登录")[1].performClick()
        waitFor("密码登录")
        assertNull(runBlocking { UserManager(host.context).getToken() })
        tap("密码登录"); waitFor("忘记密码")
        // Register and forgot-password both open from the password login page, and each back step
        // expects that page's other entry to reappear.
        tap("注册账号"); waitFor("获取验证码"); back("忘记密码")
        tap("忘记密码"); waitFor("下一步"); back("注册账号")
        back("密码登录")
        scenario.close()
    }

    @Test
    fun aReplacedSessionShowsTheToastAndEmptiesTheBackStack() {
        val scenario = compose.launchSignedIn(host)
        // The server replaces this user's session while the app shows the camera, so the history
        // tab's request must send the app back to login.
        host.server.replaceSessionOf("13800138000")

        tap("历史")

        waitFor("密码登录")
        assertEquals("账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast())
        assertNull(runBlocking { UserManager(host.context).tokenFlow.first() })
        // Nothing is left under the login page: Back leaves the app.
        var finishing = false
        // Back from the login page must finish the activity, which shows the back stack was
        // emptied rather than login being pushed on top.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertTrue(finishing)
    }

    private companion object {
        /**
         * The camera page is recognised by the app name text.
         */
        const val CAMERA = "智能点数"
    }
}
