/*
 * Plain unit tests, with no activity or rendering, for the rules behind the result screen: saving
 * and reading back a marker style, marker hit testing, mask strokes, region box limits and manual
 * label checks. Each test calls a rule directly with small numbers and checks exact results.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.jason.aismartcount.data.model.AnnotationShape
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.ManualCountLabel
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.MaskPoint
import com.jason.aismartcount.data.model.MaskType
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.data.model.toAnnotationStyle
import com.jason.aismartcount.data.model.toDisplayStyle
import com.jason.aismartcount.ui.components.RegionSelectionArea
import com.jason.aismartcount.ui.components.RegionSelectionHelper
import com.jason.aismartcount.utils.MarkerHitTarget
import com.jason.aismartcount.utils.MaskPathHelper
import com.jason.aismartcount.utils.findTopmostMarkerHit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules beneath the result screen's jobs. */
class ResultRulesTest {

    @Test
    fun theDefaultHollowCircleIsStillHollowWhenItsSavedStyleIsRead() {
        // A default AnnotationStyle is converted to its display form and back, and the shape must
        // still be HollowCircle.
        assertEquals(AnnotationShape.HollowCircle, AnnotationStyle().toDisplayStyle(true).toAnnotationStyle().shape)
    }

    @Test
    fun markerHitTestingPicksTheTopmostMarkerWithinItsSlop() {
        // Both targets sit on y 100, 10 apart, each with 10 as its last value. A tap at (105, 100)
        // is 5 from each, and the target later in the list is returned.
        val targets = listOf(MarkerHitTarget(0, 100f, 100f, 10f), MarkerHitTarget(5, 110f, 100f, 10f))
        // Both markers cover the tap: the one drawn later, on top, wins.
        assertEquals(5, findTopmostMarkerHit(105f, 100f, targets, 0f))
        // Only the first marker's slop reaches this far left.
        assertEquals(0, findTopmostMarkerHit(85f, 100f, targets, 6f))
        // A tap at x 85 is 15 from the first target: 10 plus a slop of 6 reaches it, while 10 plus
        // 4 stops at 14.
        assertNull(findTopmostMarkerHit(85f, 100f, targets, 4f))
    }

    @Test
    fun aDotIsMaskedByABrushStrokeUntilALaterEraserStrokeUncoversIt() {
        // A brush of size 20 along y 50 covers 10 on each side: y 58 is 8 away and masked, y 65 is
        // 15 away and not.
        val brush = MaskPath(type = MaskType.Brush, points = listOf(MaskPoint(0f, 50f), MaskPoint(100f, 50f)), brushSize = 20f)
        val eraser = MaskPath(type = MaskType.Eraser, points = listOf(MaskPoint(40f, 50f)), brushSize = 20f)
        assertTrue(MaskPathHelper.isDotMasked(40f, 58f, listOf(brush)))
        assertFalse(MaskPathHelper.isDotMasked(40f, 65f, listOf(brush)))
        // List order decides: an eraser after the brush uncovers the dot, while a brush after the
        // eraser covers it again.
        assertFalse(MaskPathHelper.isDotMasked(40f, 50f, listOf(brush, eraser)))
        assertTrue(MaskPathHelper.isDotMasked(40f, 50f, listOf(eraser, brush)))
    }

    @Test
    fun draggedBoxesStayInsideTheImageAndAtLeastTheMinimumSize() {
        val image = Size(400f, 300f)
        val box = RegionBox(100f, 100f, 100f, 100f)
        // The centre dragged far past the bottom-right corner ends in the corner, at the minimum size.
        val moved = RegionSelectionHelper.updateBox(Offset(1000f, 1000f), RegionSelectionArea.Center, box, image, 1f, 1f)
        // The 100×100 box shrinks to the 80 minimum and is clamped into the corner, at x 400 − 80
        // = 320 and y 300 − 80 = 220.
        assertEquals(RegionBox(320f, 220f, 80f, 80f), moved)
        // The left edge dragged past the right edge leaves the minimum width, right edge fixed.
        val shrunk = RegionSelectionHelper.updateBox(Offset(500f, 0f), RegionSelectionArea.Left, box, image, 1f, 1f)
        // The left edge would pass the right edge at 200, so it stops at 200 − 80 = 120.
        assertEquals(RegionBox(120f, 100f, 80f, 100f), shrunk)
        // A drag measured on a screen showing the image at half size moves twice as far in the image.
        val right = RegionSelectionHelper.updateBox(Offset(20f, 0f), RegionSelectionArea.Right, box, image, 0.5f, 1f)
        // A 20-pixel screen drag at scale 0.5 is 40 image pixels, so the width grows from 100 to
        // 140. In the line that follows, the last argument 40 is a margin on every side, giving
        // 400 − 80 = 320 by 300 − 80 = 220.
        assertEquals(140f, right.width)
        // A margin keeps the box off the edges.
        assertEquals(RegionBox(40f, 40f, 320f, 220f), RegionBox.fullImage(400f, 300f).constrained(400f, 300f, 80f, 40f))
    }

    @Test
    fun labelsNeedAUniqueNameAndColourAndAreAtMostEight() {
        val labels = listOf(ManualCountLabel("a", "钢管", "#FF3B30"), ManualCountLabel("b", "方管", "#34C759"))
        // A name that is blank after trimming is refused first.
        assertEquals("请输入标签名称", manualLabelProblem(labels, ManualLabelDraft(null, "  ", "#007AFF", null)))
        // " 钢管 " trims to an existing name.
        assertEquals("标签名称不能重复", manualLabelProblem(labels, ManualLabelDraft(null, " 钢管 ", "#007AFF", null)))
        // Colours are compared without regard to case, so "#ff3b30" clashes with "#FF3B30".
        assertEquals("标签颜色不能重复", manualLabelProblem(labels, ManualLabelDraft(null, "木方", "#ff3b30", null)))
        // A label being edited may keep its own name and colour.
        assertNull(manualLabelProblem(labels, ManualLabelDraft("a", "钢管", "#FF3B30", null)))
        // One label for each colour in MANUAL_LABEL_COLORS, which the limit message below takes to
        // be eight.
        val eight = MANUAL_LABEL_COLORS.mapIndexed { i, c -> ManualCountLabel("l$i", "标签$i", c) }
        // A ninth new label is refused on the limit, while editing one of the eight, even with its
        // own colour, is allowed.
        assertEquals("最多 8 个标签", manualLabelProblem(eight, ManualLabelDraft(null, "标签9", "#000000", null)))
        assertNull(manualLabelProblem(eight, ManualLabelDraft("l0", "改名", MANUAL_LABEL_COLORS[0], null)))
    }
}
