/*
 * Writes a recognition outcome into caller-owned Compose state holders, so the detail view
 * receives the region box, result, material name and unit together.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.PendingRegionBox
import com.jason.aismartcount.data.model.RegionBox

internal fun applyRecognitionResult(
    box: RegionBox?,
    result: APIRecognitionResult,
    catName: String,
    catUnit: String,
    detailPendingRegionBox: MutableState<PendingRegionBox?>,
    detailResult: MutableState<APIRecognitionResult?>,
    detailMaterialName: MutableState<String>,
    detailMaterialUnit: MutableState<String>
) {
    // The token is 1 when nothing is pending and otherwise one more than before (4 becomes 5), so
    // each call yields a distinct pending value.
    val nextToken = (detailPendingRegionBox.value?.token ?: 0L) + 1L
    detailPendingRegionBox.value = PendingRegionBox(nextToken, box)
    detailResult.value = result
    detailMaterialName.value = catName
    detailMaterialUnit.value = catUnit
}
