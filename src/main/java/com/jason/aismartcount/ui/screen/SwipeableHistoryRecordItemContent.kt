/*
 * Holds one history record's display data and callbacks. When its Content extension is called
 * inside a Row, it draws the record with HistoryRecordItem and passes every value through
 * unchanged.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jason.aismartcount.data.model.HistoryRecord

internal class SwipeableHistoryRecordItemContent(
    private val record: HistoryRecord,
    private val isEditMode: Boolean,
    private val isSelected: Boolean,
    private val onToggleSelect: () -> Unit,
    private val onClick: () -> Unit,
    private val onDelete: () -> Unit,
    private val materialUnit: String
) {
    /**
     * Because Content is a RowScope extension, it can only be called from within a row layout's
     * content lambda.
     */
    @Composable
    fun RowScope.Content() {
        HistoryRecordItem(
            record = record,
            isEditMode = isEditMode,
            isSelected = isSelected,
            onToggleSelect = onToggleSelect,
            onClick = onClick,
            onDelete = onDelete,
            materialUnit = materialUnit
        )
    }
}
