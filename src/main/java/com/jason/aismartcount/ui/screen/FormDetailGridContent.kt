/*
 * Lays out a form's records as a three-column thumbnail grid, numbered and ordered by the form's
 * summary rows. Records are grouped by material type, and calculateGlobalIndex looks each group up
 * by summary-row id. That gives each record a running number, which sets both its place in the
 * grid and the number its thumbnail shows. Each thumbnail gets a click handler from
 * FormDetailRecordClick, which is given the shared MutableState holders that the detail view
 * reads. The grid has a fixed height, so it can sit inside a scrolling parent.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.model.FormRecordItem
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.repository.HistoryRepository
import com.jason.aismartcount.data.repository.RecognitionRepository

// 1-based position of the item when records are numbered through the summary rows in order.
internal fun calculateGlobalIndex(
    formData: FormModel,
    recordsMap: Map<String, List<FormRecordItem>>,
    item: FormRecordItem
): Int {
    // Each record counts on from the records of the rows before it. With rows A holding 2
    // records and B holding 3, A's records get 1 and 2 and B's get 3 to 5.
    var globalIndex = 1
    // Rows are visited in summaryRows order, so the row order decides the numbering. Records whose
    // materialType matches no row id are never counted.
    formData.summaryRows.forEach { row ->
        val rowRecords = recordsMap[row.id] ?: emptyList()
        if (rowRecords.any { it.id == item.id }) {
            // Row A with 2 records and B with 3: the second record of B returns 3 + 1 = 4.
            return globalIndex + rowRecords.indexOfFirst { it.id == item.id }
        }
        globalIndex += rowRecords.size
    }
    // An item found in no row gets one past the last counted record, so it sorts after every
    // counted record.
    return globalIndex
}

@Composable
internal fun FormDetailGridContent(
    formData: FormModel,
    historyRepository: HistoryRepository,
    recognitionRepository: RecognitionRepository,
    recognitionCacheManager: RecognitionCacheManager,
    userManager: UserManager,
    context: Context,
    materialCategories: MutableState<List<MaterialCategory>>,
    isLoadingDetail: MutableState<Boolean>,
    detailErrorMessage: MutableState<String>,
    showRecognitionDetail: MutableState<Boolean>,
    detailImage: MutableState<Bitmap?>,
    detailResult: MutableState<APIRecognitionResult?>,
    detailMaterialName: MutableState<String>,
    detailMaterialUnit: MutableState<String>,
    detailRecordId: MutableState<String>,
    detailSourceImageUrl: MutableState<String?>
) {
    // Grouping by materialType only lines up with the loop above when summary-row ids equal
    // material types.
    val recordsMap = formData.records.groupBy { it.materialType }
    // sortedBy is stable, so uncounted records, which all share the same trailing index, keep
    // their original order at the end.
    val sortedAllRecords = formData.records.sortedBy { record ->
        calculateGlobalIndex(formData, recordsMap, record)
    }

    // Height rounds up to whole rows: 4 records give (4 + 2) / 3 = 2 rows, or 240dp, and 0 records
    // give 0dp.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        // Fixed height: one 120dp row per three records
        modifier = Modifier
            .fillMaxWidth()
            .height(((sortedAllRecords.size + 2) / 3 * 120).dp),
        contentPadding = PaddingValues(0.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        items(sortedAllRecords) { record ->
            val globalIndex = calculateGlobalIndex(formData, recordsMap, record)

            // The handler is rebuilt only when the record or a repository, manager or context
            // changes. The MutableState holders are not keys, so a cached handler keeps writing
            // into the holders it was first given.
            val onRecordClick = remember(
                record,
                historyRepository,
                recognitionRepository,
                recognitionCacheManager,
                userManager,
                context
            ) {
                FormDetailRecordClick(
                    item = record,
                    historyRepository = historyRepository,
                    recognitionRepository = recognitionRepository,
                    recognitionCacheManager = recognitionCacheManager,
                    userManager = userManager,
                    context = context,
                    categories = materialCategories,
                    isLoadingDetail = isLoadingDetail,
                    detailErrorMessage = detailErrorMessage,
                    showRecognitionDetail = showRecognitionDetail,
                    detailImage = detailImage,
                    detailResult = detailResult,
                    detailMaterialName = detailMaterialName,
                    detailMaterialUnit = detailMaterialUnit,
                    detailRecordId = detailRecordId,
                    detailSourceImageUrl = detailSourceImageUrl
                )
            }

            // The thumbnail shows globalIndex and calls the cached handler when tapped.
            RecordThumbnailView(
                record = record,
                globalIndex = globalIndex,
                onClick = onRecordClick
            )
        }
    }
}
