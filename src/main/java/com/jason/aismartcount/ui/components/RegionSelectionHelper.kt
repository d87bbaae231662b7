/*
 * Turns a drag on a selection box, measured in screen units, into a new box in image-pixel
 * coordinates. detectArea sorts a touch point into a corner, edge, centre or no-hit zone.
 * updateBox takes that zone and a drag translation, converts the translation to image pixels, and
 * moves or resizes the box. Each result is built from initialBox rather than from an earlier
 * result, so the translation is counted from that box. Every result then passes through
 * RegionBox.constrained with the image size, minSize and margin.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.jason.aismartcount.data.model.RegionBox
import kotlin.math.sqrt

object RegionSelectionHelper {

    /**
     * Screen distance equals image pixels times both scales, so dividing undoes it: 30 screen px
     * at base 1.5 and zoom 2 gives 10 image px. A zero scale yields infinity or NaN.
     */
    fun screenDistanceToPixel(screenDistance: Offset, baseScale: Float, zoomScale: Float): Offset {
        val scale = baseScale * zoomScale
        return Offset(screenDistance.x / scale, screenDistance.y / scale)
    }

    fun detectArea(
        pointX: Float, pointY: Float,
        boxLeft: Float, boxTop: Float, boxRight: Float, boxBottom: Float,
        cornerSizePx: Float, edgeSizePx: Float
    ): RegionSelectionArea {
        // Corners are tested first, so a point near a corner wins over the edge bands that overlap
        // it. Each corner zone is a square of side 2*cornerSizePx centred on the corner, partly
        // outside the box, with inclusive bounds.
        if (pointX in (boxLeft - cornerSizePx)..(boxLeft + cornerSizePx) && pointY in (boxTop - cornerSizePx)..(boxTop + cornerSizePx)) return RegionSelectionArea.TopLeft
        if (pointX in (boxRight - cornerSizePx)..(boxRight + cornerSizePx) && pointY in (boxTop - cornerSizePx)..(boxTop + cornerSizePx)) return RegionSelectionArea.TopRight
        if (pointX in (boxLeft - cornerSizePx)..(boxLeft + cornerSizePx) && pointY in (boxBottom - cornerSizePx)..(boxBottom + cornerSizePx)) return RegionSelectionArea.BottomLeft
        if (pointX in (boxRight - cornerSizePx)..(boxRight + cornerSizePx) && pointY in (boxBottom - cornerSizePx)..(boxBottom + cornerSizePx)) return RegionSelectionArea.BottomRight

        // Edge bands reach edgeSizePx either side of the edge but only along the box's own span.
        // Top is tested before Bottom, so on a very short box a point lying in both bands becomes
        // Top.
        if (pointY in (boxTop - edgeSizePx)..(boxTop + edgeSizePx) && pointX in boxLeft..boxRight) return RegionSelectionArea.Top
        if (pointY in (boxBottom - edgeSizePx)..(boxBottom + edgeSizePx) && pointX in boxLeft..boxRight) return RegionSelectionArea.Bottom
        if (pointX in (boxLeft - edgeSizePx)..(boxLeft + edgeSizePx) && pointY in boxTop..boxBottom) return RegionSelectionArea.Left
        if (pointX in (boxRight - edgeSizePx)..(boxRight + edgeSizePx) && pointY in boxTop..boxBottom) return RegionSelectionArea.Right

        // Interior points not caught by a band move the whole box; any other point is None.
        if (pointX in boxLeft..boxRight && pointY in boxTop..boxBottom) return RegionSelectionArea.Center
        return RegionSelectionArea.None
    }

    fun updateBox(
        translation: Offset,
        area: RegionSelectionArea,
        initialBox: RegionBox,
        imageSize: Size,
        baseScale: Float,
        zoomScale: Float,
        minSize: Float = 80f,
        marginPxInImage: Float = 0f
    ): RegionBox {
        val imageDragDelta = screenDistanceToPixel(translation, baseScale, zoomScale)
        var newX = initialBox.x
        var newY = initialBox.y
        var newWidth = initialBox.width
        var newHeight = initialBox.height
        // Width over height; a zero-height initial box makes this infinite or NaN.
        val aspectRatio = initialBox.width / initialBox.height

        // Corner drags project the movement onto the diagonal and resize while keeping the aspect ratio.
        when (area) {
            RegionSelectionArea.Center -> {
                newX += imageDragDelta.x
                newY += imageDragDelta.y
            }
            RegionSelectionArea.TopLeft -> {
                // Projects the drag onto the up-left/down-right diagonal; dragging up-left gives a
                // negative value, which grows the width. With aspect 1 and a drag of (-10,-10),
                // magnitude ≈ -14.14, so a 100-wide box becomes ≈114.14 square.
                val magnitude = (imageDragDelta.x + imageDragDelta.y) / sqrt(2f)
                val widthIncrement = magnitude * sqrt(2f / (1f + 1f / (aspectRatio * aspectRatio)))
                val potentialW = maxOf(minSize, initialBox.width - widthIncrement)
                // Clamping height separately can break the ratio: aspect 2, minSize 80 and width
                // 120 give height 60, raised to 80.
                val potentialH = maxOf(minSize, potentialW / aspectRatio)
                // Moving x and y by the size change keeps the right and bottom edges fixed, so the
                // opposite corner is the anchor.
                newX = initialBox.x + initialBox.width - potentialW
                newY = initialBox.y + initialBox.height - potentialH
                newWidth = potentialW
                newHeight = potentialH
            }
            RegionSelectionArea.TopRight -> {
                // Up-right is the growing direction here, hence x minus y; only y shifts, so the
                // bottom-left corner stays put.
                val magnitude = (imageDragDelta.x - imageDragDelta.y) / sqrt(2f)
                val widthIncrement = magnitude * sqrt(2f / (1f + 1f / (aspectRatio * aspectRatio)))
                val potentialW = maxOf(minSize, initialBox.width + widthIncrement)
                val potentialH = maxOf(minSize, potentialW / aspectRatio)
                newY = initialBox.y + initialBox.height - potentialH
                newWidth = potentialW
                newHeight = potentialH
            }
            RegionSelectionArea.BottomLeft -> {
                // Down-left grows the box; only x shifts, keeping the top-right corner fixed.
                val magnitude = (-imageDragDelta.x + imageDragDelta.y) / sqrt(2f)
                val widthIncrement = magnitude * sqrt(2f / (1f + 1f / (aspectRatio * aspectRatio)))
                val potentialW = maxOf(minSize, initialBox.width + widthIncrement)
                val potentialH = maxOf(minSize, potentialW / aspectRatio)
                newX = initialBox.x + initialBox.width - potentialW
                newWidth = potentialW
                newHeight = potentialH
            }
            RegionSelectionArea.BottomRight -> {
                // x and y stay unchanged, so the top-left corner is the anchor.
                val magnitude = (imageDragDelta.x + imageDragDelta.y) / sqrt(2f)
                val widthIncrement = magnitude * sqrt(2f / (1f + 1f / (aspectRatio * aspectRatio)))
                val potentialW = maxOf(minSize, initialBox.width + widthIncrement)
                val potentialH = maxOf(minSize, potentialW / aspectRatio)
                newWidth = potentialW
                newHeight = potentialH
            }
            RegionSelectionArea.Top -> {
                // Dragging up (negative y) adds height; y is then recomputed so the bottom edge
                // stays fixed.
                val hChange = -imageDragDelta.y
                val potentialH = initialBox.height + hChange
                val finalH = if (potentialH < minSize) minSize else potentialH
                newY = initialBox.y + initialBox.height - finalH
                newHeight = finalH
            }
            RegionSelectionArea.Bottom -> {
                // Bottom and Right change only size, so the box's origin never moves.
                val potentialH = initialBox.height + imageDragDelta.y
                newHeight = if (potentialH < minSize) minSize else potentialH
            }
            RegionSelectionArea.Left -> {
                // Mirrors Top horizontally: dragging left adds width and the right edge stays
                // fixed.
                val wChange = -imageDragDelta.x
                val potentialW = initialBox.width + wChange
                val finalW = if (potentialW < minSize) minSize else potentialW
                newX = initialBox.x + initialBox.width - finalW
                newWidth = finalW
            }
            RegionSelectionArea.Right -> {
                val potentialW = initialBox.width + imageDragDelta.x
                newWidth = if (potentialW < minSize) minSize else potentialW
            }
            // None leaves the box as it was, apart from the final constraint.
            RegionSelectionArea.None -> Unit
        }

        // Bounding to the image happens only here, so values from the zone arithmetic may lie
        // outside the image beforehand.
        return RegionBox(newX, newY, newWidth, newHeight).constrained(imageSize.width, imageSize.height, minSize, marginPxInImage)
    }
}
