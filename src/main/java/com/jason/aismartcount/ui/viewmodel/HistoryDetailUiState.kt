/*
 * Holds the immutable screen state for one history record's detail and its note.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.HistoryDetailData
import com.jason.aismartcount.data.model.NoteModel

data class HistoryDetailUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val detail: HistoryDetailData? = null,
    val note: NoteModel? = null  // 备注
)
