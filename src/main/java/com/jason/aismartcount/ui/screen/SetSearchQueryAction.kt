package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.MaterialSearchViewModel

internal class SetSearchQueryAction(
    private val receiver: MaterialSearchViewModel
) : (String) -> Unit {
    override fun invoke(p0: String) {
        // Forwards each query string to the view model unchanged.
        receiver.setQuery(p0)
    }
}
