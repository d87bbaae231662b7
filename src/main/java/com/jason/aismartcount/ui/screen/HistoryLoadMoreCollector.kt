/*
 * Calls the view model's loadMore for the selected category whenever true is emitted, provided the
 * held state reports more pages and no load in progress.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.HistoryUiState
import com.jason.aismartcount.ui.viewmodel.HistoryViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class HistoryLoadMoreCollector(
    private val uiState: HistoryUiState,
    private val viewModel: HistoryViewModel,
    private val selectedCategoryId: String?
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && uiState.hasMore && !uiState.isLoading) {
            viewModel.loadMore(selectedCategoryId)
        }
    }
}
