package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jason.aismartcount.data.model.FormModel

class FormHistoryItemContent(
    private val items: List<FormModel>,
    private val onNavigateToDetail: (String) -> Unit,
    private val showDeleteDialog: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Index comes from the lazy list and must lie within items.
        val form = items[index]
        // Keyed on form too, so a reused row never navigates with an earlier form's id.
        val onClick = remember(onNavigateToDetail, form) { { onNavigateToDetail(form.id) } }
        // Remembers which form the delete confirmation dialog is shown for
        val onDeleteClick = remember(form) { { showDeleteDialog.value = form.id } }
        FormHistoryRow(
            form = form,
            onClick = onClick,
            onDeleteClick = onDeleteClick
        )
    }
}
