/*
 * Saves recognition edits through RecognitionCacheManager, using two overloads that share one
 * change test. Dots count as changed when their number differs from the originals, or when any
 * dot's x, y or r differs. The region box counts as changed only when preselection mode is not OFF
 * and the box differs from its initial value. Changed data is written to the cache, and then
 * Compose state is updated on the Main dispatcher. Both overloads must run in a coroutine, and
 * both silently swallow every exception.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.data.model.toDisplayStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 保存识别结果编辑
 * 将用户修改的标注点、区域框和标注样式保存到本地
 */
suspend fun saveRecognitionEdits(
    context: Context,
    recordId: String?,
    result: APIRecognitionResult?,
    sourceImageUrl: String?,
    originalDots: MutableState<List<Dot>>,
    dots: MutableState<List<Dot>>,
    regionPreselectionMode: MutableState<RegionPreselectionMode>,
    regionBox: MutableState<RegionBox?>,
    initialRegionBox: MutableState<RegionBox?>,
    maskPaths: MutableState<List<MaskPath>>,
    annotationStyle: MutableState<AnnotationStyle>,
    hasStyleEdits: MutableState<Boolean>,
    hasUnsavedChanges: MutableState<Boolean>
) {
    try {
        val cacheManager = RecognitionCacheManager(context)
        // Uses recordId first and falls back to the result's countConvertId. If both are null, it
        // returns before any write or state change.
        val targetRecordId = recordId ?: result?.countConvertId ?: return

        // zip stops at the shorter list, so the size check is what catches added or removed dots.
        // For example, 3 originals and 4 current dots whose first 3 match still count as changed.
        val hasDotChanges = dots.value.size != originalDots.value.size ||
            dots.value.zip(originalDots.value).any { (current, original) ->
                current.x != original.x ||
                    current.y != original.y ||
                    current.r != original.r
            }
        // When mode is OFF, a moved box is neither saved nor reported. The comparison uses
        // RegionBox's equals.
        val hasRegionChanges = regionPreselectionMode.value != RegionPreselectionMode.OFF &&
            regionBox.value != initialRegionBox.value

        if (hasDotChanges) {
            cacheManager.saveEditedDots(targetRecordId, dots.value)
        }

        if (hasRegionChanges) {
            cacheManager.updateRegionBox(targetRecordId, regionBox.value)
        }

        // When the id comes from countConvertId, or an existing record has no result, only dots
        // and the region are saved, and the style flag is kept.
        if (recordId != null && result != null) {
            // Saves the whole result again with the current mask paths. The box is stored only
            // when preselection is on; otherwise null is stored.
            cacheManager.saveRecognitionResult(
                countConvertId = targetRecordId,
                result = result,
                imageUrl = sourceImageUrl,
                maskPaths = maskPaths.value,
                regionBox = if (regionPreselectionMode.value != RegionPreselectionMode.OFF) {
                    regionBox.value
                } else {
                    null
                }
            )

            // In this branch the style is stored on every save, even when it has not changed.
            val displayStyle = annotationStyle.value.toDisplayStyle(true)
            cacheManager.updateDisplayStyle(targetRecordId, displayStyle)

            withContext(Dispatchers.Main) {
                clearHasStyleEdits(hasStyleEdits)
            }
        }

        // When neither the dots nor the region changed, hasUnsavedChanges is left as it is.
        if (hasDotChanges || hasRegionChanges) {
            withContext(Dispatchers.Main) {
                applyRegionBoxEdits(
                    hasRegionBoxEdits = hasRegionChanges,
                    regionBox = regionBox,
                    initialRegionBox = initialRegionBox,
                    hasUnsavedChanges = hasUnsavedChanges
                )
            }
        }
    } catch (e: Exception) {
        // 保存失败，静默处理，不影响UI显示
    }
}

/**
 * This lighter overload takes no image URL, masks or style, and has no hasStyleEdits flag to
 * clear.
 */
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
    // Manual counts are never saved here.
    if (isManualCount) return
    try {
        val cacheManager = RecognitionCacheManager(context)
        val targetId = recordId ?: result?.countConvertId ?: return
        val currentDots = dots.value
        val originalDotsList = originalDots.value
        val hasDotsChanged = currentDots.size != originalDotsList.size ||
            currentDots.zip(originalDotsList).any { (dot1, dot2) ->
                dot1.x != dot2.x || dot1.y != dot2.y || dot1.r != dot2.r
            }
        val currentMode = regionPreselectionMode.value
        val currentRegionBox = regionBox.value
        val originalRegionBox = initialRegionBox.value
        val hasRegionBoxChanged = currentMode != RegionPreselectionMode.OFF &&
            currentRegionBox != originalRegionBox
        if (hasDotsChanged) {
            cacheManager.saveEditedDots(targetId, dots.value)
        }
        if (hasRegionBoxChanged) {
            cacheManager.updateRegionBox(targetId, regionBox.value)
        }
        // Runs commitRegionBoxEdits on Main after the cache writes, passing whether the box
        // changed.
        if (hasDotsChanged || hasRegionBoxChanged) {
            withContext(Dispatchers.Main) {
                commitRegionBoxEdits(hasRegionBoxChanged, regionBox, initialRegionBox, hasUnsavedChanges)
            }
        }
    } catch (_: Exception) {
    }
}
