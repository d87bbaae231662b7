/*
 * Restores a recognition screen's saved editing state from the recognition cache and hands it to
 * initRecognitionResultState on the main thread. The whole cache is read once. Each field is taken
 * from the entry under cacheKey first, and a second entry keyed by the result's countConvertId
 * fills the gaps. If anything throws, including the state setup itself, only
 * initRecognitionResultHistoryState runs, with the display-style and history-cache flags.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.DisplayStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.RegionBox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCachedRecognitionState(
    context: Context,
    cacheKey: String,
    recordId: String?,
    result: APIRecognitionResult?,
    w: Float,
    h: Float,
    markerRadiusScale: Float,
    initialDisplayStyle: MutableState<DisplayStyle?>,
    isDisplayStylePrepared: MutableState<Boolean>,
    maskPaths: MutableState<List<MaskPath>>,
    tempMaskPaths: MutableState<List<MaskPath>>,
    initialMaskPaths: MutableState<List<MaskPath>>,
    isDotsInitialized: MutableState<Boolean>,
    originalDots: MutableState<List<Dot>>,
    dots: MutableState<List<Dot>>,
    isStyleInitialized: MutableState<Boolean>,
    annotationStyle: MutableState<AnnotationStyle>,
    hasUserOverriddenAnnotationShape: MutableState<Boolean>,
    regionBox: MutableState<RegionBox?>,
    initialRegionBox: MutableState<RegionBox?>,
    regionPreselectionMode: MutableState<RegionPreselectionMode>,
    isHistoryEntryCachePrepared: MutableState<Boolean>
) {
    try {
        val cacheManager = RecognitionCacheManager(context)
        val countRecordId = result?.countConvertId
        // The second key is used only when both ids exist and differ. For example, recordId "a"
        // and countConvertId "b" gives "b", while equal ids or a null on either side give null, so
        // only cacheKey is consulted.
        val compatibilityCacheKey =
            if (recordId != null && countRecordId != null && recordId != countRecordId) countRecordId else null
        val cachedData =
            cacheManager.getAllCache()

        val cachedEntry = cachedData[cacheKey]
        val compatibilityEntry = compatibilityCacheKey?.let(cachedData::get)

        // An empty mask list in the primary entry counts as missing and falls through to the
        // compatibility entry. The result is never null, because an absent pair yields an empty
        // list.
        val cachedMasks = cachedEntry?.maskPaths
            ?.takeIf { it.isNotEmpty() }
            ?: compatibilityEntry?.maskPaths.orEmpty()

        // Unlike the masks, an empty edited-dot list in the primary entry is kept. Only null falls
        // through to the compatibility entry.
        val cachedDots = cachedEntry?.editedDots ?: compatibilityEntry?.editedDots
        // The compatibility entry's box is only taken when both dimensions are positive. With w or
        // h at 0 and no primary box, the box passed on is null.
        val cachedRegionBox = cachedEntry?.regionBox
            ?: if (w > 0f && h > 0f) compatibilityEntry?.regionBox else null

        val cachedDisplayStyle = cachedEntry?.displayStyle
            ?: compatibilityEntry?.displayStyle

        val globalDisplayStyle = when {
            // Manual-count results get no global style, so only a cached style can apply to them.
            result != null && isManualCountResult(result) -> null
            else -> AppSettingsManager(context).getGlobalDisplayStyle()
        }

        // Cache and settings reads run on the caller's dispatcher. Only the hand-off of the
        // MutableState holders is switched to Dispatchers.Main.
        withContext(Dispatchers.Main) {
            initRecognitionResultState(
                cachedDisplayStyle = cachedDisplayStyle,
                globalDisplayStyle = globalDisplayStyle,
                paths = cachedMasks,
                result = result,
                editedDots = cachedDots,
                markerRadiusScale = markerRadiusScale,
                w = w,
                h = h,
                box = cachedRegionBox,
                recordId = recordId,
                initialDisplayStyle = initialDisplayStyle,
                isDisplayStylePrepared = isDisplayStylePrepared,
                maskPaths = maskPaths,
                tempMaskPaths = tempMaskPaths,
                initialMaskPaths = initialMaskPaths,
                isDotsInitialized = isDotsInitialized,
                originalDots = originalDots,
                dots = dots,
                isStyleInitialized = isStyleInitialized,
                annotationStyle = annotationStyle,
                hasUserOverriddenAnnotationShape = hasUserOverriddenAnnotationShape,
                regionBox = regionBox,
                initialRegionBox = initialRegionBox,
                regionPreselectionMode = regionPreselectionMode,
                isHistoryEntryCachePrepared = isHistoryEntryCachePrepared
            )
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) {
            initRecognitionResultHistoryState(
                initialDisplayStyle = initialDisplayStyle,
                isDisplayStylePrepared = isDisplayStylePrepared,
                isHistoryEntryCachePrepared = isHistoryEntryCachePrepared
            )
        }
    }
}
