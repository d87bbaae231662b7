/*
 * Seeds the recognition result screen's Compose state from the cached or global display style, the
 * mask paths, the result's dots and a region box. Display style and mask paths are rewritten on
 * every call. Dots and annotation style are set only once, guarded by their initialized flags, and
 * the style step runs only right after dots are snapshotted. The region box is filled only while
 * still null, then the history entry cache flag is set.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.DisplayStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.data.model.toAnnotationStyle

import kotlin.math.abs
import kotlin.math.min

/**
 * Prepares display style, mask paths, dots, annotation style and region box
 * for the recognition result screen, then marks the history entry cache as prepared.
 */
internal fun initRecognitionResultState(
    cachedDisplayStyle: DisplayStyle?,
    globalDisplayStyle: DisplayStyle?,
    paths: List<MaskPath>,
    result: APIRecognitionResult?,
    editedDots: List<Dot>?,
    markerRadiusScale: Float,
    w: Float,
    h: Float,
    box: RegionBox?,
    recordId: String?,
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
    // The cached style wins over the global one; the value is null when both are null.
    initialDisplayStyle.value = cachedDisplayStyle ?: globalDisplayStyle
    isDisplayStylePrepared.value = true
    maskPaths.value = paths
    tempMaskPaths.value = paths
    initialMaskPaths.value = paths

    // Without a result there are no dots to seed, so dots and style stay uninitialized until a
    // later call brings one.
    if (!isDotsInitialized.value && result != null) {
        // Edited dots, when present, replace the result's own dots.
        val initialRaw = editedDots ?: result.dots
        // Each Dot is copied, so the snapshot shares no Dot instances with the source list.
        val initialSnapshot = initialRaw.map { it.copy() }
        originalDots.value = initialSnapshot
        dots.value = initialSnapshot
        isDotsInitialized.value = true

        if (!isStyleInitialized.value && initialSnapshot.isNotEmpty()) {
            val (_, maxR) = radiusRangeFor(initialSnapshot, markerRadiusScale)
            // A radius still at the default 20 is replaced by the largest marker radius
            var initialStyle = annotationStyle.value.copy(
                uniformRadius = if (abs(annotationStyle.value.uniformRadius - 20f) < 0.1f)
                    maxR else annotationStyle.value.uniformRadius
            )
            // The result-based default shape is applied only until the user has picked a shape.
            if (!hasUserOverriddenAnnotationShape.value) {
                initialStyle = initialStyle.withDefaultShapeFor(result)
            }
            // A display style, when present, is applied last and so can override the radius and
            // shape chosen above.
            initialStyle = initialDisplayStyle.value?.toAnnotationStyle(initialStyle) ?: initialStyle
            annotationStyle.value = initialStyle
            isStyleInitialized.value = true
        }
    }

    // Positive image size is required because the box is constrained to it.
    if (regionBox.value == null && w > 0f && h > 0f) {
        if (box != null) {
            val safe = box.constrained(w, h, minSize = 80f, marginPx = 0f)
            regionBox.value = safe
            initialRegionBox.value = safe
        } else if (recordId != null && regionPreselectionMode.value != RegionPreselectionMode.OFF) {
            // The padding is a quarter of the shorter side, capped at 40: 1000×120 gives 30, and
            // 1000×800 gives 40.
            val fallbackPadding = min(40f, min(w, h) / 4f)
            val safe = RegionBox.fullImage(w, h).constrained(w, h, minSize = 80f, marginPx = fallbackPadding)
            regionBox.value = safe
            initialRegionBox.value = safe
        }
    }

    // This flag is set even when the dots or region steps were skipped.
    isHistoryEntryCachePrepared.value = true
}
