/*
 * Adapts the view model to a plain (String) -> Unit callback for payment method selection, passing
 * the id through unchanged.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.MembershipViewModel

/**
 * 选择支付方式操作委托。
 *
 * @property viewModel 会员 ViewModel，接收支付方式选择变更
 */
internal class SelectPaymentMethodAction(
    private val viewModel: MembershipViewModel
) : (String) -> Unit {
    override fun invoke(methodId: String) {
        viewModel.selectPaymentMethod(methodId)
    }
}
