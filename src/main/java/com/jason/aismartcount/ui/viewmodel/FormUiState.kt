package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.FormRecordItem
import com.jason.aismartcount.data.model.FormSummaryRow
import com.jason.aismartcount.data.model.HistoryRecord

/**
 * 表单界面UI状态
 */
data class FormUiState(
    val formName: String = "",
    val companyName: String = "",
    val summaryRows: List<FormSummaryRow> = emptyList(),
    val formRecords: List<FormRecordItem> = emptyList(),
    val groupedRecords: Map<String, List<HistoryRecord>> = emptyMap(), // 按材料类型分组
    val notes: String = ""
)
