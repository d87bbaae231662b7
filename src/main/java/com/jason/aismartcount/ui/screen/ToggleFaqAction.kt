package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.MembershipViewModel

/**
 * 切换 FAQ 折叠状态操作委托。
 *
 * @property viewModel 会员 ViewModel，接收 FAQ 索引切换
 */
internal class ToggleFaqAction(
    private val viewModel: MembershipViewModel
) : (Int) -> Unit {
    /**
     * The index is not range-checked here; toggleFaq receives it as is.
     */
    override fun invoke(index: Int) {
        viewModel.toggleFaq(index)
    }
}
