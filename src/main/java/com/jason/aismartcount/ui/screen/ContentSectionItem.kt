/*
 * Places the summary table in a titled FormSection as a lazy list item, forwarding the view model
 * and all three State holders without reading their values.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.NoteModel
import com.jason.aismartcount.ui.viewmodel.FormUiState
import com.jason.aismartcount.ui.viewmodel.FormViewModel

/** 内容区段（`FormSection("内容")` 包一个 `SummaryTableContent`）。 */
internal class ContentSectionItem(
    private val viewModel: FormViewModel,
    private val uiState: State<FormUiState>,
    private val materialCategories: State<List<MaterialCategory>>,
    private val notesMap: State<Map<String, NoteModel>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The States are only read where SummaryTableContent builds the table, so this wrapper
        // does not depend on their values itself.
        FormSection(
            title = "\u5185\u5bb9",
            content = { SummaryTableContent(viewModel, uiState, materialCategories, notesMap)() },
        )
    }
}
