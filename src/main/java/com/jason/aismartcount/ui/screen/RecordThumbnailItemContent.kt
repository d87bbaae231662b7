/*
 * Draws one grid cell's record thumbnail and numbers it by walking the grouped records in
 * summary-row order, so the sequence runs on across groups instead of restarting at the cell's own
 * index.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.jason.aismartcount.data.model.FormRecordItem
import com.jason.aismartcount.data.model.FormSummaryRow

/**
 * 缩略图网格项内容（供 items 使用）
 */
@Composable
internal fun LazyGridItemScope.RecordThumbnailItemContent(
    items: List<FormRecordItem>,
    index: Int,
    onDelete: (FormRecordItem) -> Unit,
    summaryRows: List<FormSummaryRow>,
    groupedRecords: Map<String, List<IndexedValue<FormRecordItem>>>
) {
    val item = items[index]
    // The scan covers every grouped record for each cell drawn.
    val globalIndex = calculateGlobalIndex(summaryRows, groupedRecords, item)
    RecordThumbnail(
        record = item,
        sequence = globalIndex,
        onDelete = { onDelete(item) }
    )
}

/** 1-based number of [item] counted through the summary rows in order; one past the last when in none. */
private fun calculateGlobalIndex(
    summaryRows: List<FormSummaryRow>,
    groupedRecords: Map<String, List<IndexedValue<FormRecordItem>>>,
    item: FormRecordItem
): Int {
    var globalIndex = 1
    for (row in summaryRows) {
        // A row with no group adds nothing. With groups of 2 and 3, the second record of the
        // second group gets 4.
        for (record in groupedRecords[row.id].orEmpty()) {
            // Matching is by id, not by position or object identity.
            if (record.value.id == item.id) return globalIndex
            globalIndex++
        }
    }
    return globalIndex
}
