package com.jason.aismartcount.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.RegionBox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveRecognitionEdits(
    isManualCount: Boolean,
    context: Context,
    recordId: String?,
    result: APIRecognitionResult?,
    originalDots: MutableState<List<Dot>>,
    dots: MutableState<List<Dot>>,
    regionPreselectionMode: MutableState<RegionPreselectionMode>,
    regionBox: MutableState<RegionBox?>,
    initialRegionBox: MutableState<RegionBox?>,
    hasUnsavedChanges: MutableState<Boolean>
) {
    // Manual counts are never written to the recognition cache.
    if (isManualCount) return
    try {
        val cacheManager = RecognitionCacheManager(context)
        // Uses recordId first, then the result's countConvertId; with neither, nothing is saved.
        val targetId = recordId ?: result?.countConvertId?.toString() ?: return
        val currentDots = dots.value
        val originalDotsList = originalDots.value
        // Dots compare pairwise by x, y and r in order, so a size change or a reordered list
        // counts as an edit.
        val hasDotsChanged = currentDots.size != originalDotsList.size ||
            currentDots.zip(originalDotsList).any { (dot1, dot2) ->
                dot1.x != dot2.x || dot1.y != dot2.y || dot1.r != dot2.r
            }
        val currentMode = regionPreselectionMode.value
        val currentRegionBox = regionBox.value
        val originalRegionBox = initialRegionBox.value
        // With the mode OFF, region box differences are ignored and never saved.
        val hasRegionBoxChanged = currentMode != RegionPreselectionMode.OFF &&
            currentRegionBox != originalRegionBox
        if (hasDotsChanged) {
            cacheManager.saveEditedDots(targetId, dots.value)
        }
        if (hasRegionBoxChanged) {
            cacheManager.updateRegionBox(targetId, regionBox.value)
        }
        if (hasDotsChanged || hasRegionBoxChanged) {
            // Saved-state flags are updated on the main thread; any failure before this leaves
            // hasUnsavedChanges untouched.
            withContext(Dispatchers.Main) {
                commitRegionBoxEdits(hasRegionBoxChanged, regionBox, initialRegionBox, hasUnsavedChanges)
            }
        }
    } catch (_: Exception) {
    }
}
