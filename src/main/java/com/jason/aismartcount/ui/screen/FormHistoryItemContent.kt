/*
 * Renders one row of a lazy form-history list by index, in two variants: one hands the whole form
 * to its callbacks, the other only the form's id. Each reads the form at the index, remembers its
 * click and delete lambdas, and passes them to FormHistoryRow. Delete writes into a MutableState
 * shared with the caller.
 */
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
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val form = items[index]
        // Keyed on both the callback and the form, so the row gets a new lambda only when either
        // changes.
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
        val form = items[index]
        // Only the id reaches the caller here.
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
