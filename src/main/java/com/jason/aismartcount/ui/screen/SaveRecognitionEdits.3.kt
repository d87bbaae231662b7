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
    regionBox: MutableState<RegionBox>,
    initialRegionBox: MutableState<RegionBox>,
    hasUnsavedChanges: MutableState<Boolean>
) {
    // Manual counts are never written here; return before any cache access.
    if (isManualCount) return

    try {
        val cacheManager = RecognitionCacheManager(context)
        // recordId wins over the result's countConvertId; with neither there is no key to save
        // under, so nothing is written.
        val targetId = recordId ?: result?.countConvertId ?: return

        val originalDotsList = originalDots.value
        // Size is checked before zip, since zip stops at the shorter list: 5 dots against 4
        // originals counts as changed even if the first 4 match. Only x, y and r are compared.
        val dotsChanged = dots.value.size != originalDotsList.size ||
            dots.value.zip(originalDotsList).any { (current, original) ->
                current.x != original.x || current.y != original.y || current.r != original.r
            }
        // A box edit counts only while preselection is not OFF.
        val regionChanged = regionPreselectionMode.value != RegionPreselectionMode.OFF && regionBox.value != initialRegionBox.value

        // 保存编辑后的点位
        if (dotsChanged) {
            cacheManager.saveEditedDots(targetId, dots.value)
        }

        // 保存编辑后的标注框
        if (regionChanged) {
            cacheManager.updateRegionBox(targetId, regionBox.value)
        }

        // 在主线程更新未保存状态
        if (dotsChanged || regionChanged) {
            // The flag is cleared only after something was written.
            withContext(Dispatchers.Main) {
                if (regionChanged) {
                    // Moving the baseline makes the next call see no region change until the box
                    // moves again.
                    initialRegionBox.value = regionBox.value
                }
                hasUnsavedChanges.value = false
            }
        }
    } catch (e: Exception) {
        // 保存失败不影响使用
    }
}
