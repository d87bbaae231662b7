/*
 * Feeds the summary rows, grouped records, material categories and notes into SummaryTableView and
 * sends edited row lengths back to the view model. Each State is read through value here, so a
 * change to any of them recomposes this call.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.NoteModel
import com.jason.aismartcount.ui.viewmodel.FormUiState
import com.jason.aismartcount.ui.viewmodel.FormViewModel

/** 内容区段的汇总表格（`SummaryTableView` 调用 + 行长度变更）。 */
internal class SummaryTableContent(
    private val viewModel: FormViewModel,
    private val uiState: State<FormUiState>,
    private val materialCategories: State<List<MaterialCategory>>,
    private val notesMap: State<Map<String, NoteModel>>,
) {
    @Composable
    operator fun invoke() {
        // Length edits are keyed by rowId, and the summaryRows passed in only show a new length
        // after uiState changes.
        SummaryTableView(
            summaryRows = uiState.value.summaryRows,
            groupedRecords = uiState.value.groupedRecords,
            materialCategories = materialCategories.value,
            onLengthChange = { rowId, newLength -> viewModel.updateSummaryRowLength(rowId, newLength) },
            notes = notesMap.value,
        )
    }
}
