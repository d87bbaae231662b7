package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.MembershipViewModel

/**
 * 选择套餐操作委托。
 *
 * @property viewModel 会员 ViewModel，接收 planId 选择变更
 */
internal class SelectPlanAction(
    private val viewModel: MembershipViewModel
) : (String) -> Unit {
    /**
     * No check here; the plan ID reaches selectPlan exactly as given.
     */
    override fun invoke(planId: String) {
        viewModel.selectPlan(planId)
    }
}
