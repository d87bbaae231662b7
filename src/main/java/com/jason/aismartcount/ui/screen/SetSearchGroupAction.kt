package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.MaterialSearchViewModel

internal class SetSearchGroupAction(
    private val receiver: MaterialSearchViewModel
) : (String?) -> Unit {
    override fun invoke(s: String?) {
        // Forwards the chosen group to the view model; a null group is passed through too.
        receiver.setGroup(s)
    }
}
