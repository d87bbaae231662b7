/*
 * Checks the membership orders screen end to end. Orders are created through MembershipRepository
 * on the server held by HostRule, and only the newest is marked paid. The screen is expected to
 * show that order at the top, copy its number to the clipboard with a toast, and bring in the
 * oldest order only once the list is scrolled. The waits run the main looper, so posted work such
 * as toasts and page loads can finish.
 */
package com.jason.aismartcount.ui.screen

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.repository.MembershipRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.server.markOrderPaid

@RunWith(RobolectricTestRunner::class)
class MyMembershipOrdersScreenTest {
    @get:Rule val host = HostRule()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun ordersAreListedPageByPageAndAnOrderNumberCopies() {
        host.login()
        // One more than the screen's page size: the oldest comes with the second page.
        val orders = runBlocking {
            // All 21 orders share the same plan, channel and price, so only their numbers differ;
            // the list keeps creation order, so last() is the newest.
            val repository = MembershipRepository()
            (1..21).map { repository.createOrder(planId = 2, payChannel = "alipay", clientPriceCent = 1990).getOrThrow().orderNo }
        }
        // Only the newest order is paid, so "已支付" appearing shows that the first page has loaded.
        host.server.markOrderPaid(orders.last())

        compose.setContent { MyMembershipOrdersScreen(onBack = {}) }
        compose.waitShown("已支付", 20_000)
        // The first copy button belongs to the top row, which is expected to be the newest order.
        compose.onAllNodesWithText("复制").onFirst().performClick()
        val clip = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(orders.last(), clip.primaryClip!!.getItemAt(0).text)
        // The toast is posted separately, so it is polled for rather than asserted at once.
        compose.waitLooping(20_000) { ShadowToast.getTextOfLatestToast() == "订单号已复制" }

        // Index 19 is the last row of a first page of 20, and scrolling there is expected to start
        // the load of the next page.
        compose.onNode(hasScrollAction()).performScrollToIndex(19)
        // performScrollToNode throws while no node matches, so runCatching turns each miss into
        // another poll until the next page adds the oldest order.
        compose.waitLooping(20_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("订单号 ${orders.first()}")) }.isSuccess }
        compose.onNodeWithText("订单号 ${orders.first()}").assertExists()
    }
}
