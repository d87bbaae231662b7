/*
 * Forwards payment results from a PaymentEvent flow to the membership view model. It acts only on
 * WeChatCallback events, and any other event is dropped.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.payment.PaymentEvent
import com.jason.aismartcount.ui.viewmodel.MembershipViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集支付事件的 [FlowCollector]，将事件转发到 [MembershipViewModel]。
 *
 * @property viewModel 会员 ViewModel，接收微信回调事件
 */
internal class PaymentEventCollector(
    private val viewModel: MembershipViewModel
) : FlowCollector<PaymentEvent> {
    override suspend fun emit(value: PaymentEvent) {
        // The is-check smart-casts value, exposing errCode, which is passed to the view model
        // unchanged.
        if (value is PaymentEvent.WeChatCallback) {
            viewModel.onWeChatCallback(value.errCode)
        }
    }
}
