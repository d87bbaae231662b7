/*
 * Drives the message screens under Robolectric against the server held by HostRule. Each test logs
 * in, seeds feedback or notices on that server, renders a screen with the Compose rule, then polls
 * for text, semantics nodes or server state. answeredFeedback builds the single answered feedback
 * that three tests start from. The waits come from ResultFixtures and idle the main looper on
 * every poll, so work posted from other threads runs while the test waits.
 */
package com.jason.aismartcount.ui.screen

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.MessageUnreadState
import com.jason.aismartcount.data.repository.NotificationRepository
import com.jason.aismartcount.ui.viewmodel.FeedbackMessageDetailViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.feedback
import standin.server.notifications
import standin.server.replyToFeedback

@RunWith(RobolectricTestRunner::class)
class MessageScreensTest {
    @get:Rule val host = HostRule()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Gives up after 20 seconds, twice waitShown's default, and passes as soon as any node shows
     * exactly this text.
     */
    private fun waitFor(text: String) = compose.waitShown(text, 20_000)

    /** Logged in, with one feedback the support staff has answered. */
    private fun answeredFeedback(reply: String): String = runBlocking {
        // The feedback must be submitted by a logged-in user, so login comes first.
        host.login()
        // The feedback is submitted through the app's own repository, and getOrThrow turns a
        // failed request into a test error.
        FeedbackRepository().submitFeedback("识别结果偏少").getOrThrow()
        // single() fails the test if the server holds any feedback other than the one just
        // submitted.
        val id = host.server.feedback.feedbacks.single().id
        // The reply is written on the server side, so the app only learns of it on its next fetch.
        host.server.replyToFeedback(id, reply)
        // The id is returned so tests can open this feedback and compare it with what callbacks
        // receive.
        id
    }

    @Test
    fun replyMakesTheUnreadStateAppearAndReadingItClearsIt() {
        val id = answeredFeedback("已优化识别")
        val notices = NotificationRepository()
        // Every notice is read first, so the unread state waited for below can only come from the
        // feedback reply.
        runBlocking { notices.fetchNotifications().getOrThrow().forEach { notices.markNotificationRead(it.id).getOrThrow() } }
        val isLoggedIn = mutableStateOf(true)
        compose.runOnIdle {
            // The refresh runs on the UI thread once it is idle, launched in the activity's
            // lifecycle scope.
            refreshMessageUnreadBadge(compose.activity.lifecycleScope, FeedbackRepository(), notices, MessageReadStore(compose.activity), isLoggedIn)
        }
        // MessageUnreadState.hasUnread is shared state read directly, and the wait ends once the
        // refresh has set it.
        compose.waitLooping(20_000) { MessageUnreadState.hasUnread.value }

        var opened: String? = null
        // The second callback records the id it receives, which is the one a tapped feedback is
        // expected to open.
        compose.setContent { MessageNotificationScreen({}, { opened = it }, {}) }
        waitFor("已优化识别")
        // Exactly one node described as "未读" is expected: the marker on the answered feedback.
        assertEquals(1, compose.onAllNodesWithContentDescription("未读").fetchSemanticsNodes().size)

        // A single click must both hand the feedback id to the callback and clear the shared
        // unread state.
        compose.onNodeWithText("已优化识别").performClick()
        assertEquals(id, opened)
        compose.waitLooping(20_000) { !MessageUnreadState.hasUnread.value }
        // The marker disappears only after recomposition, so this step waits instead of asserting
        // at once.
        compose.waitLooping(20_000) { compose.onAllNodesWithContentDescription("未读").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun noticeOpensIsReadAndItsLinkOpensTheNoticePage() {
        // Nothing is seeded here, so notice "n2" and its title are expected to be on the server
        // from the start.
        host.login()
        var web: String? = null
        compose.setContent { OfficialNotificationDetailScreen("n2", onWebRedirect = { web = it }, onNavigateBack = {}) }
        waitFor("会员限时优惠")
        // Opening the detail is enough to mark the notice read: the test passes when any
        // collection in the server's read map contains "n2".
        compose.waitLooping(20_000) { host.server.notifications.read.values.any { "n2" in it } }

        compose.onNodeWithText("查看详情").performClick()
        // The link callback must receive the notice page under the server's base URL, built from
        // the notice id.
        assertEquals("${host.server.baseUrl}/notices/n2", web)
    }

    @Test
    fun followUpAppearsInTheThreadAndTheReplyIsRead() {
        val id = answeredFeedback("请提供原图")
        compose.setContent { FeedbackMessageDetailScreen(id, onNavigateBack = {}) }
        waitFor("请提供原图")
        // The same feedback is fetched again so MessageReadStore can be asked about that exact
        // item.
        val item = runBlocking { FeedbackRepository().fetchFeedbackDetail(id).getOrThrow() }
        // Each poll blocks in runBlocking on the store, and the wait ends once showing the screen
        // has recorded the reply as read.
        compose.waitLooping(20_000) { runBlocking { MessageReadStore(compose.activity).isFeedbackReplyRead(item) } }

        // The input field is found by its placeholder text.
        compose.onNode(hasText("继续补充问题…")).performTextInput("原图已上传到相册")
        compose.onNodeWithText("发送").performClick()
        waitFor("我") // the user's bubble, once the thread is fetched again
        compose.onNodeWithText("原图已上传到相册").assertExists()
        val thread = host.server.feedback.feedbacks.single().messages
        // On the server, the thread must now hold the staff reply followed by the user's message,
        // in that order.
        assertEquals(listOf("admin", "user"), thread.map { it.senderType })
    }

    @Test
    fun aDraftTypedWhileTheThreadLoadsIsKept() {
        val id = answeredFeedback("请提供原图")
        // The view model is built without a screen, so the test controls exactly when load and
        // updateDraft are called.
        val vm = FeedbackMessageDetailViewModel(FeedbackRepository(), NotificationRepository(), MessageReadStore(compose.activity))
        vm.load(id, silent = true)
        // The draft is set straight after load is called, without waiting for the feedback to
        // arrive.
        vm.updateDraft("原图已上传到相册")
        // Once the feedback is in the state, the loaded data must not have replaced the draft
        // typed earlier.
        compose.waitLooping(20_000) { vm.uiState.value.feedback != null }
        assertEquals("原图已上传到相册", vm.uiState.value.draft)
    }
}
