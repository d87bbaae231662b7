/*
 * Runs MembershipViewModel's payment flow against the test server's membership service.
 * loadedViewModel logs in and waits up to 20 s until payment is enabled and both plans and price
 * quotes are present; every test starts from there. The cases cover an Alipay order the server
 * closes while the app polls its status, and a WeChat payment that stops before polling. They also
 * cover the plan list once the activity has ended, reached by moving the server clock forward
 * through clockOffsetMs.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.activity.ComponentActivity
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.idleUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.server.membership
import standin.server.orderStatus

@RunWith(RobolectricTestRunner::class)
class MembershipViewModelTest {
    @get:Rule val host = HostRule()

    private fun loadedViewModel(): MembershipViewModel {
        host.login()
        val vm = MembershipViewModel()
        idleUntil(20_000) { vm.uiState.value.let { it.isPaymentEnabled && it.plans.isNotEmpty() && it.quoteMap.isNotEmpty() } }
        return vm
    }

    /**
     * Each read builds and sets up a new activity for startPayFlow to use.
     */
    private val activity get() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun orderClosedWhilePollingEndsUnpaid() {
        val vm = loadedViewModel()
        vm.selectPaymentMethod("alipay")
        vm.startPayFlow(agreedProtocol = true, activity = activity)
        // Waiting for a status query proves polling had begun before the clock jumps.
        idleUntil(20_000) { host.server.membership.orders.values.any { it.statusQueries > 0 } }

        // 16 × 60_000 = 960_000 ms.
        host.server.clockOffsetMs += 16 * 60_000L // past the server's unpaid-order timeout
        idleUntil(20_000, Duration.ofSeconds(2)) { vm.uiState.value.payMessage != null }
        assertEquals("支付未完成，请稍后重试", vm.uiState.value.payMessage)
        assertFalse(vm.uiState.value.isPaying)
        assertEquals("CLOSED", host.server.orderStatus(host.server.membership.orders.values.single()))
    }

    @Test
    fun weChatPayWithoutWeChatEndsBeforePolling() {
        val vm = loadedViewModel()
        // No method is selected here, yet the order's channel is wechat, so WeChat is the default.
        // This test installs no WeChat package.
        vm.startPayFlow(agreedProtocol = true, activity = activity)
        idleUntil(20_000) { vm.uiState.value.payMessage != null }

        assertEquals("未检测到微信，请先安装微信", vm.uiState.value.payMessage)
        val order = host.server.membership.orders.values.single()
        assertEquals("wechat", order.payChannel)
        // The payment was created on the server, but its status was never queried.
        assertTrue(order.paymentCreated && order.statusQueries == 0)
    }

    @Test
    fun endedActivityHidesItsPlansAndDefaultsToTheServersPlan() {
        host.server.membership // the activity starts with the server's membership
        // 73 × 3_600_000 = 262_800_000 ms, one hour past the end.
        host.server.clockOffsetMs += 73 * 3_600_000L // and lasts 72 h
        val vm = loadedViewModel()
        // Plans cached by an earlier screen may show first; the server's answer ends the activity.
        idleUntil(20_000) { vm.uiState.value.isActivityEnded }
        val state = vm.uiState.value
        // Once the activity has ended, only monthly and yearly remain, and monthly is preselected.
        assertEquals(listOf("monthly", "yearly"), state.plans.map { it.id })
        assertEquals("monthly", state.selectedPlanId)
    }
}
