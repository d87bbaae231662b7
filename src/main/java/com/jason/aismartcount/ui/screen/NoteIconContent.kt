/*
 * Shows an edit icon with an "edit note" description when the detail state already holds a note,
 * and an add-note icon with an "add note" description otherwise, recomposing when uiState changes.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jason.aismartcount.ui.viewmodel.HistoryDetailUiState

@Composable
fun NoteIconContent(uiState: State<HistoryDetailUiState>) {
    Icon(
        imageVector = if (uiState.value.note != null) Icons.Default.Edit else Icons.Default.NoteAdd,
        contentDescription = if (uiState.value.note != null) "编辑备注" else "添加备注"
    )
}
