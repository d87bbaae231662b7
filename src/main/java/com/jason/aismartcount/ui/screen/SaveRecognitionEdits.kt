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
    // Any exception ends the save silently, so writes that already succeeded stay and the flags
    // below stay set.
    try {
        val cacheManager = RecognitionCacheManager(context)
        // With no record id and no countConvertId there is nothing to key the cache by, so nothing
        // is saved.
        val targetRecordId = recordId ?: result?.countConvertId?.toString() ?: return

        // The size check is needed because zip stops at the shorter list; only x, y and r count as
        // edits.
        val hasDotChanges = dots.value.size != originalDots.value.size ||
            dots.value.zip(originalDots.value).any { (current, original) ->
                current.x != original.x ||
                    current.y != original.y ||
                    current.r != original.r
            }
        // A moved box counts only while region preselection is on.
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

            val displayStyle = annotationStyle.value.toDisplayStyle(true)
            cacheManager.updateDisplayStyle(targetRecordId, displayStyle)

            // Compose state is written on the main thread.
            withContext(Dispatchers.Main) {
                clearHasStyleEdits(hasStyleEdits)
            }
        }

        // A style-only save leaves the unsaved-change state untouched.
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
