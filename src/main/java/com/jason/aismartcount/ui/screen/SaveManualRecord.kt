/*
 * Builds a manual count history record from the screen's state and upserts it into the store. The
 * source image is written to storage only when no image path is known yet. A newly created path is
 * then written back to state on the main thread, so later saves reuse it.
 */
package com.jason.aismartcount.ui.screen

import android.graphics.Bitmap

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.jason.aismartcount.data.manager.ManualCountStore
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.ManualCountHistoryRecord
import com.jason.aismartcount.data.model.ManualCountLabel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveManualRecord(
    manualCountStore: ManualCountStore,
    image: Bitmap,
    manualImageUri: MutableState<String>,
    manualRecordId: MutableState<String>,
    manualLabels: MutableState<List<ManualCountLabel>>,
    dots: MutableState<List<Dot>>,
    activeManualLabelId: MutableState<String>,
    manualCreatedAt: MutableLongState,
    annotationStyle: MutableState<AnnotationStyle>
) {
    // A blank uri means the image has not been stored yet, so it is saved under the record id.
    val imagePath = manualImageUri.value.ifBlank {
        manualCountStore.saveSourceImage(manualRecordId.value, image)
    }
    val now = System.currentTimeMillis()
    val record = ManualCountHistoryRecord(
        id = manualRecordId.value,
        imageUri = imagePath,
        labels = manualLabels.value,
        dots = dots.value,
        activeLabelId = activeManualLabelId.value,
        totalCount = dots.value.size,
        createdAt = manualCreatedAt.longValue,
        updatedAt = now,
        markerRadius = annotationStyle.value.uniformRadius
    )
    manualCountStore.upsert(record)
    // State changes only when a new image path was just created.
    if (manualImageUri.value != imagePath) {
        withContext(Dispatchers.Main) {
            manualImageUri.value = imagePath
        }
    }
}
