/*
 * Builds the membership screen's bottom pay bar from the UI state, the selected plan and the
 * selected quote. Agreement toggles write the shared agreedToProtocol state, and a pay tap asks
 * the view model to start payment with that flag and the activity.
 */
package com.jason.aismartcount.ui.screen

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jason.aismartcount.data.model.MembershipQuoteData
import com.jason.aismartcount.ui.viewmodel.MembershipPlanUi
import com.jason.aismartcount.ui.viewmodel.MembershipUiState
import com.jason.aismartcount.ui.viewmodel.MembershipViewModel

/**
 * 底部支付按钮内容。
 *
 * @property selectedPlan 当前选中的会员套餐
 * @property selectedQuote 当前报价数据
 * @property viewModel 会员 ViewModel
 * @property activity 当前 Activity，用于发起支付
 * @property state 会员页面 UI 状态
 * @property agreedToProtocol 用户是否已同意协议
 */
internal class PayButtonContent(
    private val selectedPlan: MembershipPlanUi?,
    private val selectedQuote: MembershipQuoteData?,
    private val viewModel: MembershipViewModel,
    private val activity: Activity,
    private val state: State<MembershipUiState>,
    private val agreedToProtocol: MutableState<Boolean>
) {
    /**
     * Reads state.value and agreedToProtocol.value during composition, so a change to either
     * recomposes the bar.
     */
    @Composable
    operator fun invoke() {
        // When payment is disabled nothing is emitted, so the bar is absent.
        if (state.value.isPaymentEnabled) {
            // amountCent is null when no quote is selected. The pay lambda reads
            // agreedToProtocol.value at tap time, so it passes the latest choice.
            MembershipBottomBar(
                isPaying = state.value.isPaying,
                selectedPlan = selectedPlan,
                amountCent = selectedQuote?.payAmountCent,
                isActivityEnded = state.value.isActivityEnded,
                agreedToProtocol = agreedToProtocol.value,
                onAgreementChange = { agreedToProtocol.value = it },
                onPayClick = { viewModel.startPayFlow(agreedToProtocol.value, activity) }
            )
        }
    }
}
