/*
 * Adapts a query-string callback to MaterialSearchViewModel.setQuery, and each value is forwarded
 * exactly as received.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.MaterialSearchViewModel

internal class SetSearchQueryAction(
    private val viewModel: MaterialSearchViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
