/*
 * Feeds the record list, summary rows and grouped records from the form state into
 * RecordThumbnailsView and routes its delete action to the view model.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jason.aismartcount.ui.viewmodel.FormUiState
import com.jason.aismartcount.ui.viewmodel.FormViewModel

/** 点数记录区段的 `RecordThumbnailsView` 调用。 */
internal class RecordThumbnailsContent(
    private val viewModel: FormViewModel,
    private val uiState: State<FormUiState>,
) {
    @Composable
    operator fun invoke() {
        // A delete passes only the record id, and the lists given here change only once uiState
        // holds new values.
        RecordThumbnailsView(
            records = uiState.value.formRecords,
            summaryRows = uiState.value.summaryRows,
            groupedRecords = uiState.value.groupedRecords,
            onDelete = { recordId -> viewModel.deleteRecord(recordId) },
        )
    }
}
