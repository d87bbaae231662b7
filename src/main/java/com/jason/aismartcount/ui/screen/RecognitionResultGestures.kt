/*
 * Turns one touch gesture on the recognition result canvas into viewport, box or dot edits. A loop
 * reads pointer events in the Main pass and branches on how many pointers are pressed. Two or more
 * pointers pinch-zoom. One pointer either drags a control of the region or crop box, or pans the
 * content. When no pointer is left pressed, the gesture ends: a box drag is finished, a pan is
 * rolled back or kept, and a qualifying tap deletes the marker under the finger or adds a dot
 * through appendDotAt. The function returns once no pointer is pressed, so each call covers one
 * gesture, and the tap time, position and undo depth it stores let the next call detect a double
 * tap.
 */
package com.jason.aismartcount.ui.screen

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.AnnotationShape
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.ManualCountLabel
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.ui.components.RegionSelectionArea
import com.jason.aismartcount.ui.components.RegionSelectionHelper
import com.jason.aismartcount.utils.MarkerHitTarget
import com.jason.aismartcount.utils.findTopmostMarkerHit
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The viewport is read through currentZoom and currentOffset and written through zoomState and
 * offsetState. Box drag progress is published through isBoxDragging, regionBoxDragArea,
 * regionBoxAtDragStart and regionBoxTotalTranslation, so other code can follow a drag while it is
 * running. The parameters from lastManualTapPosition to lastManualTapUndoDepth persist between
 * calls and carry the double-tap detection.
 */
internal suspend fun AwaitPointerEventScope.handleRecognitionGestures(
    currentZoom: State<Float>,
    currentOffset: State<Offset>,
    density: Density,
    minZoom: Float,
    maxZoom: Float,
    hasValidSizes: Boolean,
    isManualCount: Boolean,
    currentRegionBox: State<RegionBox?>,
    currentViewportAnimating: State<Boolean>,
    onDotsChanged: ((List<Dot>) -> Unit)?,
    isBoxDragging: MutableState<Boolean>,
    regionBoxDragArea: MutableState<RegionSelectionArea?>,
    regionBoxAtDragStart: MutableState<RegionBox?>,
    regionBoxTotalTranslation: MutableState<Offset>,
    canvasSize: MutableState<Size>,
    imageSize: MutableState<Size>,
    offsetState: MutableState<Offset>,
    zoomState: MutableState<Float>,
    isCropMode: MutableState<Boolean>,
    regionPreselectionMode: MutableState<RegionPreselectionMode>,
    cropBox: MutableState<RegionBox?>,
    regionBox: MutableState<RegionBox?>,
    lastManualTapPosition: MutableState<Offset?>,
    lastManualTapUptime: MutableLongState,
    manualUndoStack: MutableState<List<ManualUndoSnapshot>>,
    lastManualTapUndoDepth: MutableIntState,
    hiddenManualLabelIds: MutableState<Set<String>>,
    dots: MutableState<List<Dot>>,
    manualLabels: MutableState<List<ManualCountLabel>>,
    activeManualLabelId: MutableState<String>,
    isViewportAnimating: MutableState<Boolean>,
    targetZoomForAnimation: MutableState<Float?>,
    targetOffsetForAnimation: MutableState<Offset?>,
    annotationStyle: MutableState<AnnotationStyle>,
    currentHiddenManualLabelIds: State<Set<String>>,
    lastDeletedBoxSize: MutableState<Pair<Float, Float>?>,
) {
        // A second manual tap counts as a double tap only if it lands within 320 ms of the uptime
        // recorded for the first tap.
        val doubleTapMs = 320L
        // The viewport is copied once at gesture start; pinch and pan build on these local copies
        // and publish every result, so a viewport change made elsewhere during the gesture is not
        // picked up here.
        var localZoom = currentZoom.value
        var localOffset = currentOffset.value
        var lastCentroid = Offset.Zero
        var regionDragTranslation = Offset.Zero
        var panStartOffset = Offset.Zero
        var panDelta = Offset.Zero
        // The tap slop is 10 dp; at a density of 2.75 that is 27.5 px.
        val singleTapMaxSlopPx = with(density) { 10.dp.toPx() }
        // This sums the length of every movement rather than the net displacement, so moving 6 px
        // right and then 6 px back adds up to 12 px.
        var singleTouchAccum = 0f
        var lastTouchPosition: Offset? = null
        var draggingRegionArea: RegionSelectionArea? = null
        var regionBoxDragStart: RegionBox? = null
        // These two flags are only ever set within one call, never cleared, so they describe the
        // whole gesture; any pinch disqualifies a tap on release.
        var wasMultiTouch = false
        var hadSingleTouch = false
        // This becomes true once a pan has actually moved the content; after that every later move
        // pans, and on release it tells whether there is a pan offset to roll back.
        var pendingPanCommit = false
        var isSingleTouchPan = false
        var touchDownPosition: Offset? = null
        // A value of zero means there is no pinch baseline yet, so the first two-finger event only
        // records the distance and centroid.
        var lastPinchDistance = 0f
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Main)
            val changes = event.changes
            val pressed = changes.filter { it.pressed }
            if (pressed.size >= 2) {
                // Pinch zoom around the midpoint of the first two pointers; the per-event ratio is clamped.
                if (isBoxDragging.value) {
                    // A second finger cancels any box drag in progress by clearing the shared drag
                    // state; the box value already written by the drag stays as it is.
                    regionBoxDragArea.value = null
                    regionBoxAtDragStart.value = null
                    regionBoxTotalTranslation.value = Offset.Zero
                    isBoxDragging.value = false
                }
                // Only the first two pressed pointers are used; any further fingers are ignored.
                val c0 = pressed[0]
                val c1 = pressed[1]
                val centroid = Offset(
                    (c0.position.x + c1.position.x) / 2f,
                    (c0.position.y + c1.position.y) / 2f
                )
                // The distance is kept at 1 px or more so that it can safely serve as the divisor
                // of the next zoom ratio.
                val dist = sqrt(
                    (c1.position.x - c0.position.x).pow(2) +
                        (c1.position.y - c0.position.y).pow(2)
                ).coerceAtLeast(1f)
                if (lastPinchDistance > 0f) {
                    // Clamping the ratio limits how fast one event can zoom: spreading from 100 px
                    // to 150 px gives 1.5, which is cut to 1.22.
                    val zoomRatio = (dist / lastPinchDistance).coerceIn(0.82f, 1.22f)
                    val newZoom = (zoomRatio * localZoom).coerceIn(minZoom, maxZoom)
                    // This keeps the content point that was under the previous centroid under the
                    // new centroid. For example, at zoom 1 with offset 0, a centroid staying at
                    // (100,100) and a new zoom of 1.2 give an offset of (100,100) - (100,100)*1.2
                    // = (-20,-20).
                    localOffset = centroid - (lastCentroid - localOffset) / localZoom * newZoom
                    if (hasValidSizes) {
                        // Within 0.02 of the minimum zoom, the offset snaps to zero and the next
                        // statement snaps the zoom to exactly minZoom.
                        localOffset = if (newZoom <= minZoom + 0.02f) {
                            Offset.Zero
                        } else {
                            limitOffsetToBounds(
                                localOffset,
                                newZoom,
                                canvasSize.value,
                                imageSize.value,
                                isManualCount,
                            )
                        }
                    }
                    localZoom = if (newZoom <= minZoom + 0.02f) minZoom else newZoom
                    offsetState.value = localOffset
                    zoomState.value = localZoom
                }
                panStartOffset = Offset.Zero
                lastPinchDistance = dist
                draggingRegionArea = null
                regionBoxDragStart = null
                wasMultiTouch = true
                // Clearing this makes a finger that stays down after a pinch start a fresh pan,
                // with a new baseline taken from the current localOffset.
                isSingleTouchPan = false
                lastCentroid = centroid
            } else if (pressed.size == 1) {
                val change = pressed[0]
                lastTouchPosition = change.position
                // Only the first single-touch position of the gesture is kept; if the gesture
                // begins with two fingers, this stays null until only one is left.
                if (touchDownPosition == null) touchDownPosition = change.position
                hadSingleTouch = true
                // The hit test runs once per single-touch segment, that is, only when neither a
                // box drag nor a pan has started yet.
                if (draggingRegionArea == null && !isSingleTouchPan) {
                    val hit = findControlArea(
                        currentRegionBox,
                        isManualCount,
                        currentZoom,
                        currentOffset,
                        density,
                        isCropMode,
                        regionPreselectionMode,
                        canvasSize,
                        imageSize,
                        change.position.x,
                        change.position.y,
                    )
                    // When zoomed in, dragging the box center pans the view instead of moving the box.
                    if (
                        hit != null &&
                        hit != RegionSelectionArea.None &&
                        !(currentZoom.value > 1f && hit == RegionSelectionArea.Center) &&
                        currentRegionBox.value != null
                    ) {
                        // The drag is recorded both locally, to drive the box updates, and in the
                        // shared states, so other code sees which control is being dragged.
                        draggingRegionArea = hit
                        regionBoxDragStart = currentRegionBox.value
                        regionDragTranslation = Offset.Zero
                        regionBoxDragArea.value = hit
                        regionBoxAtDragStart.value = currentRegionBox.value
                        regionBoxTotalTranslation.value = Offset.Zero
                        isBoxDragging.value = true
                        singleTouchAccum = 0f
                    } else {
                        panDelta = Offset.Zero
                        singleTouchAccum = 0f
                        // The pan is measured from the offset at this moment, so it continues
                        // smoothly after a pinch.
                        panStartOffset = localOffset
                        pendingPanCommit = false
                        isSingleTouchPan = true
                    }
                }
                val activeDragArea = draggingRegionArea
                val dragStartBox = regionBoxDragStart
                if (activeDragArea != null && dragStartBox != null &&
                    changes.any { it.id == pressed[0].id && it.positionChange() != Offset.Zero }
                ) {
                    // When the changed pointer is not found, continue skips the rest of this event
                    // without returning, because a pointer is still pressed.
                    val dragChange = changes.firstOrNull { it.id == pressed[0].id } ?: continue
                    val posChange = dragChange.positionChange()
                    // The translation accumulates from the start of the drag, and updateBox
                    // receives it together with the box as it was at drag start. Each event
                    // therefore rebuilds the box from its origin rather than adding to the
                    // previous result.
                    regionDragTranslation += posChange
                    singleTouchAccum += sqrt(posChange.x * posChange.x + posChange.y * posChange.y)
                    regionBoxTotalTranslation.value = regionDragTranslation
                    val scale = imageBaseScale(canvasSize.value, imageSize.value, isManualCount)
                    val boxInfo = RegionSelectionHelper.updateBox(
                        regionDragTranslation,
                        activeDragArea,
                        dragStartBox,
                        Size(imageSize.value.width, imageSize.value.height),
                        scale,
                        currentZoom.value,
                        80f,
                        0f,
                    )
                    // The recomputed box goes to cropBox in crop mode and to regionBox otherwise.
                    if (isCropMode.value) cropBox.value = boxInfo else regionBox.value = boxInfo
                    // Consuming the change marks it as handled for other pointer input handlers.
                    dragChange.consume()
                } else if (activeDragArea == null && isSingleTouchPan &&
                    changes.any { it.id == pressed[0].id && it.positionChange() != Offset.Zero }
                ) {
                    // Single-finger pan of the content once the movement exceeds the tap slop.
                    val panChange = changes.firstOrNull { it.id == pressed[0].id } ?: continue
                    val posChange = panChange.positionChange()
                    panDelta += posChange
                    singleTouchAccum += sqrt(posChange.x * posChange.x + posChange.y * posChange.y)
                    // Nothing moves until the accumulated path exceeds the slop. The offset then
                    // jumps by the whole panDelta, including the movement inside the slop, so the
                    // content catches up with the finger.
                    if (singleTouchAccum > singleTapMaxSlopPx || pendingPanCommit) {
                        localOffset = panStartOffset + panDelta
                        if (hasValidSizes) {
                            localOffset = limitOffsetToBounds(
                                localOffset,
                                localZoom,
                                canvasSize.value,
                                imageSize.value,
                                isManualCount,
                            )
                        }
                        offsetState.value = localOffset
                        pendingPanCommit = true
                    }
                    panChange.consume()
                }
            } else if (pressed.isEmpty()) {
                // Last finger up (or pointer cancel): end a box drag or a pan, or handle a tap.
                val released = changes.firstOrNull { !it.pressed && it.previousPressed }
                if (released != null) {
                    lastTouchPosition = released.position
                } else if (lastTouchPosition == null) {
                    lastTouchPosition = touchDownPosition
                }
                val releasePos = lastTouchPosition
                if (releasePos != null) {
                    val endedDrag = draggingRegionArea != null
                    // The tap test uses the net distance from touch-down to release and falls back
                    // to the summed path when no touch-down was recorded. A finger that pans 30 px
                    // away and comes back still counts as a tap, and the pan is then rolled back
                    // below.
                    val moved = touchDownPosition?.let { start ->
                        sqrt(
                            (releasePos.x - start.x).pow(2) +
                                (releasePos.y - start.y).pow(2),
                        )
                    } ?: singleTouchAccum
                    val isSingleTap = moved <= singleTapMaxSlopPx
                    // A box drag that ends within the tap slop puts the box back to its state at
                    // drag start, so small jitter does not resize or move it.
                    if (endedDrag && regionBoxDragStart != null && isSingleTap) {
                        if (isCropMode.value) cropBox.value = regionBoxDragStart
                        else regionBox.value = regionBoxDragStart
                    }
                    val commitTap = hadSingleTouch && !wasMultiTouch && isSingleTap
                    // A pan that stayed within the tap slop is rolled back to where it started.
                    if (pendingPanCommit && commitTap) {
                        // After a rollback, panStartOffset is still the pre-pan offset, so the tap
                        // below maps coordinates with the same offset that is restored here.
                        offsetState.value = panStartOffset
                    } else {
                        // Otherwise the final offset becomes the baseline that the tap mapping and
                        // the later reset of localOffset rely on.
                        panStartOffset = localOffset
                    }
                    regionBoxDragArea.value = null
                    regionBoxAtDragStart.value = null
                    regionBoxTotalTranslation.value = Offset.Zero
                    isBoxDragging.value = false
                    regionDragTranslation = Offset.Zero
                    // Taps are ignored in crop mode, and also in manual count while the viewport
                    // is animating.
                    if (commitTap && !isCropMode.value &&
                        !(isManualCount && currentViewportAnimating.value)
                    ) {
                        val now = SystemClock.uptimeMillis()
                        val lastTap = lastManualTapPosition.value
                        val doubleTapSlopPx = with(density) { 48.dp.toPx() }
                        // Double taps exist only in manual count. An uptime of zero means there is
                        // no pending first tap, and the second tap must fall within 48 dp of the
                        // first one.
                        val isDoubleTap = isManualCount &&
                            lastManualTapUptime.longValue > 0L &&
                            now - lastManualTapUptime.longValue <= doubleTapMs &&
                            lastTap != null &&
                            (releasePos - lastTap).getDistance() <= doubleTapSlopPx

                        if (isDoubleTap) {
                            // Double tap undoes the change made by the first tap and resets the viewport.
                            if (manualUndoStack.value.size == lastManualTapUndoDepth.intValue + 1) {
                                restoreManualUndo(
                                    onDotsChanged,
                                    manualUndoStack,
                                    hiddenManualLabelIds,
                                    dots,
                                    manualLabels,
                                    activeManualLabelId,
                                )
                            }
                            // The viewport resets at once to zoom 1 and offset zero, and the
                            // animation targets are set to the same values. Clearing the tap
                            // record stops a third quick tap from counting as another double tap.
                            isViewportAnimating.value = false
                            zoomState.value = 1f
                            offsetState.value = Offset.Zero
                            localOffset = Offset.Zero
                            targetZoomForAnimation.value = 1f
                            targetOffsetForAnimation.value = Offset.Zero
                            lastManualTapUptime.longValue = 0L
                            lastManualTapPosition.value = null
                            localZoom = 1f
                        } else {
                            // The stack depth before this tap's edit is stored below, so a
                            // following double tap can tell whether this tap pushed exactly one
                            // snapshot.
                            val undoDepthBefore = manualUndoStack.value.size
                            val tapZoom = currentZoom.value
                            // The tap is mapped with panStartOffset, the offset at which the
                            // content was shown when the finger lifted. When the mapping returns
                            // null, no dot is removed or added.
                            val img = screenToImageCoord(
                                releasePos,
                                tapZoom,
                                panStartOffset,
                                canvasSize.value,
                                imageSize.value,
                                isManualCount,
                            )
                            if (img != null) {
                                // The fitted image is centered in the canvas. For example, with a
                                // base scale of 0.5 and a 2000x1000 image, the fitted size is
                                // 1000x500, so on a 1000x800 canvas offX is 0 and offY is 150.
                                val baseScale = imageBaseScale(canvasSize.value, imageSize.value, isManualCount)
                                val fittedW = imageSize.value.width * baseScale
                                val fittedH = imageSize.value.height * baseScale
                                val offX = (canvasSize.value.width - fittedW) / 2f
                                val offY = (canvasSize.value.height - fittedH) / 2f
                                val tapX = releasePos.x
                                val tapY = releasePos.y
                                val activeRegion = currentRegionBox.value
                                // Only these two preselection modes limit taps to the active
                                // region; in any other mode the region is ignored here.
                                val canCountRegion =
                                    regionPreselectionMode.value == RegionPreselectionMode.SHOW_AND_COUNT ||
                                        regionPreselectionMode.value == RegionPreselectionMode.HIDE_BUT_COUNT
                                val viewZoom = currentZoom.value
                                if (annotationStyle.value.shape == AnnotationShape.Square) {
                                    var winner: Int? = null
                                    // Every dot is tested and the last match overwrites winner, so
                                    // among overlapping boxes the one latest in the list is
                                    // removed.
                                    dots.value.forEachIndexed { index, dot ->
                                        if (isManualCount && currentHiddenManualLabelIds.value.contains(dot.manualLabelId)) {
                                            return@forEachIndexed
                                        }
                                        // While region counting is active, dots outside the region
                                        // are skipped, so a tap cannot delete them.
                                        if (
                                            canCountRegion &&
                                            activeRegion != null &&
                                            !activeRegion.contains(dot.x, dot.y)
                                        ) {
                                            return@forEachIndexed
                                        }
                                        val baseRect = displaySquareRect(dot, annotationStyle.value)
                                        // The arguments follow the same image-to-screen mapping as
                                        // the circle branch: screen = (image * baseScale + margin)
                                        // * zoom + pan.
                                        var screenRect =
                                            baseRect?.scaled(
                                                baseScale * viewZoom,
                                                offX * viewZoom + panStartOffset.x,
                                                offY * viewZoom + panStartOffset.y,
                                            )
                                        // In manual count, each half-size is raised to at least 24
                                        // dp, which gives a target of at least 48 dp. At a density
                                        // of 3, a 10 px wide box gets a half-width of 72 px.
                                        if (isManualCount && screenRect != null) {
                                            val expPx = with(density) { 24.dp.toPx() }
                                            val wHalf = maxOf(screenRect.width / 2f, expPx)
                                            val hHalf = maxOf(screenRect.height / 2f, expPx)
                                            screenRect = MarkerBoxRect(
                                                screenRect.center.x - wHalf,
                                                screenRect.center.y - hHalf,
                                                screenRect.center.x + wHalf,
                                                screenRect.center.y + hHalf,
                                            )
                                        }
                                        if (screenRect?.contains(tapX, tapY) == true) {
                                            winner = index
                                        }
                                    }
                                    val hit = winner
                                    if (hit != null) {
                                        // The snapshot is taken before the list changes, so that
                                        // undo, including the double-tap undo, can restore the
                                        // earlier state.
                                        captureManualUndo(isManualCount, dots, manualLabels, activeManualLabelId, manualUndoStack)
                                        val victim = dots.value[hit]
                                        // The size of the deleted box is remembered as the size
                                        // hint for the next box added; when boxSize gives null,
                                        // the previous hint is kept.
                                        val dimsFromDot = boxSize(victim)
                                        lastDeletedBoxSize.value = dimsFromDot ?: lastDeletedBoxSize.value
                                        // In manual count, the dot is removed by id, which drops
                                        // every dot with that id; otherwise it is removed by its
                                        // index.
                                        val newList =
                                            if (isManualCount) {
                                                val id = victim.id
                                                dots.value.filter { dot -> dot.id != id }
                                            } else {
                                                dots.value.toMutableList().apply { removeAt(hit) }
                                            }
                                        dots.value = newList
                                        onDotsChanged?.invoke(newList)
                                    } else {
                                        if (!canCountRegion ||
                                            activeRegion == null ||
                                            activeRegion.contains(img.x, img.y)
                                        ) {
                                            appendDotAt(
                                                onDotsChanged,
                                                isManualCount,
                                                dots,
                                                manualLabels,
                                                activeManualLabelId,
                                                manualUndoStack,
                                                annotationStyle,
                                                imageSize,
                                                lastDeletedBoxSize,
                                                img,
                                            )
                                        }
                                    }
                                } else {
                                    // The extra hit slop is 24 dp in manual count or when zoomed
                                    // in past 1, and 14 dp otherwise.
                                    val markerHitSlopPx =
                                        with(density) {
                                            val slopDp = if (isManualCount || viewZoom > 1f) 24f else 14f
                                            slopDp.dp.toPx()
                                        }
                                    val targetsBuilt = ArrayList<MarkerHitTarget>(dots.value.size)
                                    dots.value.forEachIndexed { index, dot ->
                                        if (isManualCount && currentHiddenManualLabelIds.value.contains(dot.manualLabelId)) {
                                            return@forEachIndexed
                                        }
                                        if (
                                            canCountRegion &&
                                            activeRegion != null &&
                                            !activeRegion.contains(dot.x, dot.y)
                                        ) {
                                            return@forEachIndexed
                                        }
                                        // Image to screen: for a dot at (100,50) with baseScale
                                        // 0.5, offX 0, offY 150, zoom 2 and pan (-100,-40), cx=50,
                                        // cy=175, sx=0 and sy=310.
                                        val cx =
                                            dot.x * baseScale + offX
                                        val cy =
                                            offY + dot.y * baseScale
                                        val sx =
                                            cx * viewZoom + panStartOffset.x
                                        val sy =
                                            cy * viewZoom + panStartOffset.y
                                        // The uniform radius comes first; otherwise the dot's own
                                        // radius is used when it is positive, and otherwise 15
                                        // image pixels.
                                        val dotRadius =
                                            if (annotationStyle.value.useUniformRadius) {
                                                annotationStyle.value.uniformRadius
                                            } else if (dot.r > 0f) {
                                                dot.r
                                            } else {
                                                15f
                                            }
                                        val screenR = (dotRadius * baseScale) * viewZoom
                                        targetsBuilt.add(
                                            MarkerHitTarget(
                                                index,
                                                sx,
                                                sy,
                                                screenR,
                                            ),
                                        )
                                    }
                                    // The returned value is used directly as an index into dots,
                                    // so each target carries the index of its dot.
                                    val hit =
                                        findTopmostMarkerHit(
                                            tapX,
                                            tapY,
                                            targetsBuilt,
                                            markerHitSlopPx,
                                        )
                                    if (hit != null) {
                                        captureManualUndo(isManualCount, dots, manualLabels, activeManualLabelId, manualUndoStack)
                                        val oldId = dots.value[hit].id
                                        val newList =
                                            if (isManualCount) {
                                                dots.value.filter { it.id != oldId }
                                            } else {
                                                dots.value.toMutableList().apply { removeAt(hit) }
                                            }
                                        dots.value = newList
                                        onDotsChanged?.invoke(newList)
                                    } else {
                                        if (!canCountRegion ||
                                            activeRegion == null ||
                                            activeRegion.contains(img.x, img.y)
                                        ) {
                                            appendDotAt(
                                                onDotsChanged,
                                                isManualCount,
                                                dots,
                                                manualLabels,
                                                activeManualLabelId,
                                                manualUndoStack,
                                                annotationStyle,
                                                imageSize,
                                                lastDeletedBoxSize,
                                                img,
                                            )
                                        }
                                    }
                                }
                            }
                            // Remember this tap so that a quick second tap is detected as a double tap.
                            if (isManualCount) {
                                lastManualTapUptime.longValue = now
                                lastManualTapPosition.value = releasePos
                                lastManualTapUndoDepth.intValue = undoDepthBefore
                            }
                            // After a tap, the local offset is brought into line with the offset
                            // currently shown, whether or not it was rolled back.
                            localOffset = panStartOffset
                        }
                    } else {
                        localOffset = panStartOffset
                    }
                }
                // Rather than snapping, an out-of-bounds offset starts an animation toward the
                // limited offset. Moves of 0.5 px or less are ignored, and nothing starts while an
                // animation is already running.
                if (hasValidSizes && !isViewportAnimating.value) {
                    val limited =
                        limitOffsetToBounds(
                            localOffset,
                            localZoom,
                            canvasSize.value,
                            imageSize.value,
                            isManualCount,
                        )
                    val delta = limited - localOffset
                    if (delta.getDistance() > 0.5f) {
                        isViewportAnimating.value = true
                        targetZoomForAnimation.value = localZoom
                        targetOffsetForAnimation.value = limited
                    }
                }
                panStartOffset = Offset.Zero
                panDelta = Offset.Zero
                lastPinchDistance = 0f
                lastTouchPosition = null
                touchDownPosition = null
                draggingRegionArea = null
                regionBoxDragStart = null
                pendingPanCommit = false
                isSingleTouchPan = false
            }
            // The function returns as soon as no pointer is pressed, so one call handles exactly
            // one gesture.
            if (!changes.any { it.pressed }) {
                return
            }
        }
    }

/**
 * Adds one dot at image coordinate img, taking an undo snapshot first. In square style the box
 * comes from createBoxDotAt, with the size of the last deleted box as a hint. In circle style the
 * dot gets confidence 1.0 and either the uniform radius or 20. In manual count the dot is tagged
 * with the active label. The dot is appended to the end of the list, so in the square hit test it
 * wins over earlier overlapping boxes. The new list is then written to the state and passed to
 * onDotsChanged.
 */
private fun appendDotAt(
    onDotsChanged: ((List<Dot>) -> Unit)?,
    isManualCount: Boolean,
    dots: MutableState<List<Dot>>,
    manualLabels: MutableState<List<ManualCountLabel>>,
    activeManualLabelId: MutableState<String>,
    manualUndoStack: MutableState<List<ManualUndoSnapshot>>,
    annotationStyle: MutableState<AnnotationStyle>,
    imageSize: MutableState<Size>,
    lastDeletedBoxSize: MutableState<Pair<Float, Float>?>,
    img: Offset
) {
    captureManualUndo(isManualCount, dots, manualLabels, activeManualLabelId, manualUndoStack)
    val newDot = if (annotationStyle.value.shape == AnnotationShape.Square) {
        val sizeHint = lastDeletedBoxSize.value
        val d = createBoxDotAt(img, imageSize.value.width, imageSize.value.height, dots.value, sizeHint)
        if (isManualCount) d.copy(manualLabelId = activeManualLabelId.value) else d
    } else {
        Dot(
            x = img.x,
            y = img.y,
            confidence = 1.0,
            manualLabelId = if (isManualCount) activeManualLabelId.value else null,
            r = if (annotationStyle.value.useUniformRadius) annotationStyle.value.uniformRadius else 20f,
        )
    }
    val newList = dots.value + newDot
    dots.value = newList
    onDotsChanged?.invoke(newList)
}
