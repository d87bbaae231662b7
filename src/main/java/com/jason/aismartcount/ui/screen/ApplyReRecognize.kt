/*
 * Writes a re-recognition result into the detail screen's state holders, then asks the history
 * view model to update the stored record. All four state writes happen before the suspending
 * view-model call, so they take effect even if that call is slow or fails.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.PendingRegionBox
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.ui.viewmodel.HistoryViewModel

internal suspend fun applyReRecognize(
    box: RegionBox?,
    mergedForUi: APIRecognitionResult,
    catName: String,
    catUnit: String,
    viewModel: HistoryViewModel,
    cidResolved: String,
    visibleTotal: Int,
    merged: APIRecognitionResult,
    detailPendingRegionBox: MutableState<PendingRegionBox?>,
    detailResult: MutableState<APIRecognitionResult?>,
    detailMaterialName: MutableState<String>,
    detailMaterialUnit: MutableState<String>,
) {
    // A new token makes the pending box count as a fresh update
    detailPendingRegionBox.value =
        PendingRegionBox((detailPendingRegionBox.value?.token ?: 0L) + 1L, box)
    detailResult.value = mergedForUi
    detailMaterialName.value = catName
    detailMaterialUnit.value = catUnit
    // The record gets the visible total and the material type from merged, not from mergedForUi,
    // together with catName.
    viewModel.applyReRecognizeToRecord(
        cidResolved,
        visibleTotal,
        merged.materialType,
        catName
    )
}
