/*
 * Exercises MembershipCenterScreen against the host's membership server: how plans and the FAQ
 * render, then an Alipay purchase whose result the app learns only by polling the order status.
 * waitFor can advance the main looper's clock so those polls run without real waiting. The
 * server's per-order statusQueries counter shows how often the app asked. One purchase is left
 * pending, and the other is marked paid on the server after payment starts.
 */
package com.jason.aismartcount.ui.screen

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.jason.aismartcount.HostRule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.MembershipOrder
import standin.server.markOrderPaid
import standin.server.membership
import standin.server.orderStatus

@RunWith(RobolectricTestRunner::class)
class MembershipCenterScreenTest {
    @get:Rule val host = HostRule()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /** Waits for [text]; with [polling] the main looper's clock moves 2 s per look, so the status polls run. */
    private fun waitFor(text: String, polling: Boolean = false, substring: Boolean = false) = compose.waitUntil(20_000) {
        // idleFor runs the posted work due within the next 2 s of looper time, including any
        // scheduled status query.
        if (polling) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun scrollTo(text: String) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)).let { compose.onNodeWithText(text) }

    private fun open() {
        host.login()
        compose.setContent { MembershipCenterScreen(onBack = {}, onOrders = {}) }
        // Waiting for the ¥19.90 price makes sure the plans are loaded before a test looks for
        // them.
        waitFor("¥19.90")
    }

    /**
     * Pays the selected plan with Alipay after the agreement dialog. Under the host Alipay's SDK pays
     * nothing: started within its 3 s repeat window it answers 5000 (repeated request), and the app
     * confirms by polling the server; the clock stands still until the first poll has been seen.
     */
    private fun payWithAlipay(): MembershipOrder {
        scrollTo("支付宝").performClick()
        compose.onNodeWithText("立即开通").performClick()
        compose.onNodeWithText("同意并支付").performClick()
        compose.waitLooping(20_000) { host.server.membership.orders.values.any { it.statusQueries > 0 } }
        // Exactly one order must exist by now; single() throws otherwise.
        return host.server.membership.orders.values.single()
    }

    @Test
    fun plansAreShownWithTheirQuotesAndTheFaqOpens() {
        open()
        compose.onNodeWithText("首充体验 7 天").assertExists()
        compose.onNodeWithText("月度会员").assertExists()
        compose.onNodeWithText("您还不是会员").assertExists()
        scrollTo("年度会员")

        scrollTo("＋ 会员有哪些权益？").performClick()
        waitFor("会员有效期内识别次数不限，可使用全部物料类型。")
        compose.onAllNodesWithText("旧版说明").assertCountEquals(0)
    }

    @Test
    fun purchaseStaysUnconfirmedWhileTheOrderIsPending() {
        open()
        val order = payWithAlipay()

        waitFor("支付结果确认中，请到“我的订单”查看最新状态", polling = true)
        assertEquals("PENDING", host.server.orderStatus(order))
        // The app stops after 20 status queries on a pending order and shows the confirming
        // message.
        assertEquals(20, order.statusQueries)
    }

    @Test
    fun purchasePaidOnTheServerShowsTheMember() {
        open()
        val order = payWithAlipay()
        // The order is paid on the server only after the first poll, so a later poll finds it
        // paid.
        host.server.markOrderPaid(order.orderNo)

        waitFor("支付成功，会员权益已生效", polling = true)
        compose.onNodeWithText("知道了").performClick()
        // Scrolling back to the first item brings the membership status at the top into view.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        waitFor("会员有效期至 ", substring = true)
    }
}
