package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.MembershipViewModel

/**
 * 切换 FAQ 折叠状态操作委托。
 *
 * @property viewModel 会员 ViewModel，接收要切换的 FAQ id
 */
internal class ToggleFaqAction(
    private val viewModel: MembershipViewModel
) : (Int) -> Unit {
    /**
     * The id is not checked here; toggleFaq receives it as is.
     */
    override fun invoke(faqId: Int) {
        viewModel.toggleFaq(faqId)
    }
}
