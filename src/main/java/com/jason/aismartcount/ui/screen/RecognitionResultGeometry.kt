/*
 * Maps between image pixels and screen positions on the recognition result canvas, and holds the
 * marker-size and undo helpers used with them. Every conversion recomputes the fit scale and
 * centring origin from the canvas and image sizes, so callers keep only zoom and pan. Within the
 * image, the two coordinate functions are inverses. Pan clamping and box hit testing build on the
 * same formula. Marker and new-box sizes are in image pixels, and manual-count undo keeps
 * snapshots of dots, labels and the active label in a bounded list.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.AnnotationShape
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MANUAL_COUNT_CATEGORY_ID
import com.jason.aismartcount.data.model.ManualCountLabel
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.ui.components.RegionSelectionArea
import com.jason.aismartcount.ui.components.RegionSelectionHelper

// Coordinates of the result screen. The image is fitted into the canvas (baseScale), centred, then
// zoomed about the canvas origin and panned:
//   screen = (image * baseScale + (canvas - image * baseScale) / 2) * zoom + pan
// At zoom 1 the pan is always zero, so the fitted image sits centred.

/** Scale that fits the whole image into the canvas; 0 while either size is unknown. */
internal fun imageBaseScale(canvasSize: Size, imageSize: Size, isManualCount: Boolean): Float {
    // Any non-positive size gives 0, which is the value callers test with scale <= 0.
    if (canvasSize.width <= 0f || canvasSize.height <= 0f || imageSize.width <= 0f || imageSize.height <= 0f) return 0f
    // The smaller ratio fits both axes. Example: a 1000×800 canvas and a 2000×1000 image give
    // min(0.5, 0.8) = 0.5, so the image is drawn 1000×500.
    return minOf(canvasSize.width / imageSize.width, canvasSize.height / imageSize.height)
}

/** Top-left corner of the fitted image on the canvas at zoom 1. */
internal fun fittedImageOrigin(canvasSize: Size, imageSize: Size, isManualCount: Boolean): Offset {
    val scale = imageBaseScale(canvasSize, imageSize, isManualCount)
    // The leftover space is split evenly. In the same example, (1000 − 1000)/2 = 0 and (800 −
    // 500)/2 = 150, so the origin is (0, 150). With scale 0 the origin is the canvas centre.
    return Offset((canvasSize.width - imageSize.width * scale) / 2f, (canvasSize.height - imageSize.height * scale) / 2f)
}

/** Image pixel under a screen position, or null when it falls outside the image. */
internal fun screenToImageCoord(
    pos: Offset,
    zoom: Float,
    panOffset: Offset,
    canvasSize: Size,
    imageSize: Size,
    isManualCount: Boolean,
): Offset? {
    val scale = imageBaseScale(canvasSize, imageSize, isManualCount)
    // Without a positive scale and zoom there is no mapping, and the divisions below would divide
    // by zero.
    if (scale <= 0f || zoom <= 0f) return null
    val origin = fittedImageOrigin(canvasSize, imageSize, isManualCount)
    // Undoes pan, zoom, the centring origin and the fit scale, in that order. Example at zoom 1,
    // pan 0, with the sizes above: (500, 400) gives x = 500/0.5 = 1000 and y = (400 − 150)/0.5 =
    // 500, the image centre.
    val x = ((pos.x - panOffset.x) / zoom - origin.x) / scale
    val y = ((pos.y - panOffset.y) / zoom - origin.y) / scale
    // The edges count as inside, so x equal to the image width is kept. A touch at (500, 100)
    // gives y = −100, in the band above the image, and returns null.
    if (x < 0f || y < 0f || x > imageSize.width || y > imageSize.height) return null
    return Offset(x, y)
}

/** Screen position of an image pixel. */
internal fun imageToScreenCoord(
    point: Offset,
    zoom: Float,
    panOffset: Offset,
    canvasSize: Size,
    imageSize: Size,
    isManualCount: Boolean,
): Offset {
    val scale = imageBaseScale(canvasSize, imageSize, isManualCount)
    val origin = fittedImageOrigin(canvasSize, imageSize, isManualCount)
    // The forward form of the header formula. It never returns null and does not clamp, so points
    // outside the image land outside it on screen.
    return Offset((point.x * scale + origin.x) * zoom + panOffset.x, (point.y * scale + origin.y) * zoom + panOffset.y)
}

/**
 * Keeps the zoomed image over the canvas: along an axis where it is wider than the canvas no gap
 * may open at either side; along an axis where it is narrower it stays centred.
 */
internal fun limitOffsetToBounds(
    offset: Offset,
    zoom: Float,
    canvasSize: Size,
    imageSize: Size,
    isManualCount: Boolean,
): Offset {
    val scale = imageBaseScale(canvasSize, imageSize, isManualCount)
    // With no usable size, the offset is returned unchanged.
    if (scale <= 0f) return offset
    val origin = fittedImageOrigin(canvasSize, imageSize, isManualCount)
    // start is the fitted origin on this axis; times zoom, it is where the image edge lies with
    // zero pan.
    fun axis(value: Float, canvas: Float, content: Float, start: Float): Float {
        val zoomed = content * zoom
        // If the zoomed image fits, the incoming value is ignored and the pan centres it. At zoom
        // 1 on y: (800 − 500)/2 − 150 = 0, the zero pan of the fitted image.
        return if (zoomed <= canvas) {
            (canvas - zoomed) / 2f - start * zoom
        } else {
            // Example at zoom 2 with the sizes above: on y the content is 1000 > 800, so pan is
            // held in [800 − 1000 − 300, −300] = [−500, −300]. At −300 the top edge is at 0; at
            // −500 the bottom edge (1300 − 500) is at 800. On x the range is [−1000, 0].
            value.coerceIn(canvas - zoomed - start * zoom, -start * zoom)
        }
    }
    return Offset(
        axis(offset.x, canvasSize.width, imageSize.width * scale, origin.x),
        axis(offset.y, canvasSize.height, imageSize.height * scale, origin.y),
    )
}

/**
 * The handle of the active box (the crop box in crop mode, else the region box) under a touch, or
 * null when no box can be dragged: none is set, manual count has none, or the region box is not
 * shown (only SHOW_AND_COUNT shows it).
 */
internal fun findControlArea(
    currentRegionBox: State<RegionBox?>,
    isManualCount: Boolean,
    currentZoom: State<Float>,
    currentOffset: State<Offset>,
    density: Density,
    isCropMode: MutableState<Boolean>,
    regionPreselectionMode: MutableState<RegionPreselectionMode>,
    canvasSize: MutableState<Size>,
    imageSize: MutableState<Size>,
    x: Float,
    y: Float,
): RegionSelectionArea? {
    val box = currentRegionBox.value ?: return null
    if (isManualCount) return null
    if (!isCropMode.value && regionPreselectionMode.value != RegionPreselectionMode.SHOW_AND_COUNT) return null
    // The box is stored in image pixels, so both corners are projected with the current zoom and
    // pan before being compared with the touch point.
    val topLeft = imageToScreenCoord(Offset(box.x, box.y), currentZoom.value, currentOffset.value, canvasSize.value, imageSize.value, false)
    val bottomRight = imageToScreenCoord(
        Offset(box.x + box.width, box.y + box.height), currentZoom.value, currentOffset.value, canvasSize.value, imageSize.value, false
    )
    // Both touch sizes are converted from dp to pixels at the current density, to match the screen
    // coordinates above.
    val corner = with(density) { 24.dp.toPx() }
    val edge = with(density) { 16.dp.toPx() }
    return RegionSelectionHelper.detectArea(x, y, topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, corner, edge)
}

/** Radius a dot's marker is drawn with: the uniform radius, else its own, else 15. */
internal fun markerRadius(dot: Dot, style: AnnotationStyle): Float = when {
    // A uniform radius overrides each dot's own radius, even a positive one.
    style.useUniformRadius -> style.uniformRadius
    dot.r > 0f -> dot.r
    else -> 15f
}

/**
 * Image-space square of a dot drawn as a box: its detection box when it has one (and the style does
 * not force a uniform radius), else a square around its centre.
 */
internal fun displaySquareRect(dot: Dot, style: AnnotationStyle): MarkerBoxRect? {
    // A uniform radius also turns box dots into squares of that radius. The !! below relies on
    // normalizedForDisplay keeping the coordinates that hasBoxCoordinates found.
    if (dot.hasBoxCoordinates() && !style.useUniformRadius) {
        val d = dot.normalizedForDisplay()
        return MarkerBoxRect(d.x1!!, d.y1!!, d.x2!!, d.y2!!)
    }
    val r = markerRadius(dot, style)
    // markerRadius is positive unless the uniform radius is zero or negative, so that is the only
    // way to get null here.
    if (r <= 0f) return null
    // Example: centre (100, 50) with radius 15 gives (85, 35)–(115, 65).
    return MarkerBoxRect(dot.x - r, dot.y - r, dot.x + r, dot.y + r)
}

/** Width and height of a dot's detection box, or null when it has none. */
internal fun boxSize(dot: Dot): Pair<Float, Float>? {
    if (!dot.hasBoxCoordinates()) return null
    val d = dot.normalizedForDisplay()
    // Measured on the normalised coordinates, the same ones displaySquareRect draws.
    return (d.x2!! - d.x1!!) to (d.y2!! - d.y1!!)
}

/**
 * A new box dot centred on [img]: sized by [sizeHint], else by the median box of [dots], else 40
 * pixels square; moved inside the image where it would stick out.
 */
internal fun createBoxDotAt(img: Offset, imageW: Float, imageH: Float, dots: List<Dot>, sizeHint: Pair<Float, Float>?): Dot {
    // Only dots with boxes count; sorting by area lets the middle element stand for a typical
    // size.
    val sizes = dots.mapNotNull(::boxSize).sortedBy { it.first * it.second }
    // A non-null sizeHint always wins. Index size/2 takes the upper middle for an even count: four
    // boxes give index 2, the third smallest.
    val (w, h) = sizeHint ?: sizes.getOrNull(sizes.size / 2) ?: (40f to 40f)
    // The upper bound is floored at 0, so coerceIn never gets min > max, and a box wider than the
    // image is pinned to the left edge. Example: image width 100, w = 40 and a tap at x = 90 give
    // left = 70, clamped to 60.
    val left = (img.x - w / 2f).coerceIn(0f, (imageW - w).coerceAtLeast(0f))
    val top = (img.y - h / 2f).coerceIn(0f, (imageH - h).coerceAtLeast(0f))
    // The centre is recomputed from the clamped box, so it can differ from the tap: 60 + 20 = 80
    // in the example. r is half the longer side.
    return Dot(
        x = left + w / 2f,
        y = top + h / 2f,
        confidence = 1.0,
        r = maxOf(w, h) / 2f,
        x1 = left,
        y1 = top,
        x2 = left + w,
        y2 = top + h,
    )
}

/** Pushes the manual-count state onto the undo stack before a change; other results keep none. */
internal fun captureManualUndo(
    isManualCount: Boolean,
    dots: MutableState<List<Dot>>,
    manualLabels: MutableState<List<ManualCountLabel>>,
    activeManualLabelId: MutableState<String>,
    manualUndoStack: MutableState<List<ManualUndoSnapshot>>,
) {
    // Non-manual results never push, so their stack is left untouched.
    if (!isManualCount) return
    // Called before the change. takeLast keeps the newest MANUAL_UNDO_LIMIT snapshots, so the 51st
    // push drops the oldest.
    manualUndoStack.value = (manualUndoStack.value + ManualUndoSnapshot(dots.value, manualLabels.value, activeManualLabelId.value))
        .takeLast(MANUAL_UNDO_LIMIT)
}

/** Restores the last manual-count snapshot; hidden labels that no longer exist are dropped. */
internal fun restoreManualUndo(
    onDotsChanged: ((List<Dot>) -> Unit)?,
    manualUndoStack: MutableState<List<ManualUndoSnapshot>>,
    hiddenManualLabelIds: MutableState<Set<String>>,
    dots: MutableState<List<Dot>>,
    manualLabels: MutableState<List<ManualCountLabel>>,
    activeManualLabelId: MutableState<String>,
) {
    // An empty stack makes this a no-op.
    val snapshot = manualUndoStack.value.lastOrNull() ?: return
    // The snapshot is removed before its values are applied.
    manualUndoStack.value = manualUndoStack.value.dropLast(1)
    dots.value = snapshot.dots
    manualLabels.value = snapshot.labels
    activeManualLabelId.value = snapshot.activeLabelId
    val ids = snapshot.labels.map { it.id }.toSet()
    // Hidden ids are pruned to labels present in the restored snapshot, so no hidden id refers to
    // a label the snapshot lacks.
    hiddenManualLabelIds.value = hiddenManualLabelIds.value.filter { it in ids }.toSet()
    // The callback is told about the dots only after every state has been set.
    onDotsChanged?.invoke(snapshot.dots)
}

/**
 * Upper bound on stored manual-count undo snapshots, enforced by captureManualUndo.
 */
internal const val MANUAL_UNDO_LIMIT = 50

/** Smallest and largest marker radius of the dots, scaled by the material's radius scale. */
internal fun radiusRangeFor(dots: List<Dot>, markerRadiusScale: Float): Pair<Float, Float> {
    // Radii come from the normalised dots, and non-positive ones are skipped before scaling.
    // Example: radii 5, 0 and 10 with scale 2 give (10, 20).
    val radii = dots.map { it.normalizedForDisplay().r }.filter { it > 0f }.map { it * markerRadiusScale }
    // Fallback when no dot has a positive radius; this value is not multiplied by the scale.
    if (radii.isEmpty()) return 20f to 20f
    return radii.min() to radii.max()
}

/** The marker shape a result asks for: squares for box results, otherwise the style's own. */
internal fun AnnotationStyle.withDefaultShapeFor(result: APIRecognitionResult): AnnotationStyle {
    // Shape names are matched case-insensitively; a null markerShape falls through to the
    // dotsFormat check.
    val shape = result.markerShape?.lowercase()
    return when {
        // Box results become hollow squares whatever solidity the style had, while cross and
        // triangle keep the style's isSolid.
        shape == "square" || shape == "box" || result.dotsFormat.equals("box", ignoreCase = true) ->
            copy(shape = AnnotationShape.Square, isSolid = false)
        shape == "cross" -> copy(shape = AnnotationShape.Cross)
        shape == "triangle" -> copy(shape = AnnotationShape.Triangle)
        else -> this
    }
}

/**
 * Decided by materialType alone; no other field of the result is consulted.
 */
internal fun isManualCountResult(result: APIRecognitionResult): Boolean = result.materialType == MANUAL_COUNT_CATEGORY_ID
