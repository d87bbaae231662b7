package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.jason.aismartcount.data.model.FormRecordItem

/**
 * 缩略图网格项内容（供 items 使用）
 */
@Composable
internal fun LazyGridItemScope.RecordThumbnailItemContent(
    items: List<FormRecordItem>,
    index: Int,
    onDelete: (FormRecordItem) -> Unit,
    summaryRows: List<FormSummaryRow>,
    groupedRecords: Map<DiffKeySignature, List<IndexedValue<FormRecordItem>>>
) {
    // index must be a valid position in items, or this throws.
    val item = items[index]
    // The shown number comes from the summary grouping, not from this list's index.
    val globalIndex = calculateGlobalIndex(summaryRows, groupedRecords, item)
    RecordThumbnail(
        item = item,
        globalIndex = globalIndex,
        onDelete = { onDelete(item) }
    )
}
