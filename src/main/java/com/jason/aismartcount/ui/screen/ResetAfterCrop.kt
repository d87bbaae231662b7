/*
 * Loads a freshly merged recognition result after a crop, clears masks, boxes and mode flags,
 * resets the view, then passes the result to the caller's callback.
 */
package com.jason.aismartcount.ui.screen

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.RegionBox

/**
 * The caller owns every state holder, and each one is written in place.
 */
internal fun resetAfterCrop(
    merged: APIRecognitionResult,
    onCropRecognized: (Bitmap, String, APIRecognitionResult, MaterialCategory) -> Unit,
    uploadedBitmap: Bitmap,
    uploadedUrl: String,
    category: MaterialCategory,
    dots: MutableState<List<Dot>>,
    originalDots: MutableState<List<Dot>>,
    maskPaths: MutableState<List<MaskPath>>,
    tempMaskPaths: MutableState<List<MaskPath>>,
    regionBox: MutableState<RegionBox?>,
    initialRegionBox: MutableState<RegionBox?>,
    regionPreselectionMode: MutableState<RegionPreselectionMode>,
    cropBox: MutableState<RegionBox?>,
    isCropMode: MutableState<Boolean>,
    isMaskMode: MutableState<Boolean>,
    showMaskConfig: MutableState<Boolean>,
    zoom: MutableState<Float>,
    offset: MutableState<Offset>,
) {
    // The working dots and the original snapshot come from separate map calls, so each is its own
    // list.
    dots.value = merged.dots.map { it.copy() }
    originalDots.value = merged.dots.map { it.copy() }
    maskPaths.value = emptyList()
    tempMaskPaths.value = emptyList()
    regionBox.value = null
    initialRegionBox.value = null
    // Turning preselection OFF along with clearing both region boxes leaves no stale region
    // active.
    regionPreselectionMode.value = RegionPreselectionMode.OFF
    cropBox.value = null
    isCropMode.value = false
    isMaskMode.value = false
    showMaskConfig.value = false
    // A zoom of 1 with a zero offset means the view is unscaled and unpanned.
    zoom.value = 1f
    offset.value = Offset.Zero
    // The callback runs only after every state is reset.
    onCropRecognized(
        uploadedBitmap,
        uploadedUrl,
        merged,
        category,
    )
}
