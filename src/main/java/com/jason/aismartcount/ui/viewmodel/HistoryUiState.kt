package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.HistoryRecord

/**
 * 历史记录 UI 状态
 */
data class HistoryUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val records: List<HistoryRecord> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false,
    val isEditMode: Boolean = false,  // 是否处于编辑模式（多选）
    val selectedRecordIds: Set<String> = emptySet(),  // 选中的记录ID集合
    val isBatchDeleting: Boolean = false  // 是否正在删除
)
