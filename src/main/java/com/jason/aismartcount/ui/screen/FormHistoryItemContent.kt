package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jason.aismartcount.data.model.FormModel

internal class FormHistoryScreenItemContent(
    private val items: List<FormModel>,
    private val onNavigateToDetail: (FormModel) -> Unit,
    private val showDeleteDialog: MutableState<FormModel?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val form = items[i]
        // Rebuilt only when the callback or the form at this index changes; otherwise
        // recomposition hands FormHistoryRow the same lambda instance.
        val onNavigate = remember(onNavigateToDetail, form) { { onNavigateToDetail(form) } }
        // Deleting asks for confirmation by remembering the form to delete.
        val onDelete = remember(form) { { showDeleteDialog.value = form } }
        FormHistoryRow(
            form = form,
            onClick = onNavigate,
            onDeleteClick = onDelete
        )
    }
}
