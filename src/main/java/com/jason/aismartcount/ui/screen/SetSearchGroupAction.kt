/*
 * Adapts a nullable group-id callback to MaterialSearchViewModel.setGroup, and null is passed on
 * unchanged.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.MaterialSearchViewModel

internal class SetSearchGroupAction(
    private val viewModel: MaterialSearchViewModel
) : (String?) -> Unit {
    override fun invoke(groupId: String?) {
        viewModel.setGroup(groupId)
    }
}
