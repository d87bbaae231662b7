/*
 * Tests points against mask strokes in drawing order. isDotMasked relies on covers, which measures
 * the point's distance to every segment of a stroke through distanceToSegment.
 */
package com.jason.aismartcount.utils

import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.MaskType
import kotlin.math.hypot

object MaskPathHelper {

    /**
     * A point is masked when the last stroke that covers it is a brush stroke: an eraser stroke
     * drawn later uncovers it again. A stroke covers what lies within half its brush size of its
     * line.
     */
    fun isDotMasked(x: Float, y: Float, maskPaths: List<MaskPath>): Boolean {
        val last = maskPaths.lastOrNull { covers(it, x, y) } ?: return false
        return last.type == MaskType.Brush
    }

    private fun covers(path: MaskPath, x: Float, y: Float): Boolean {
        val reach = path.brushSize / 2f
        val points = path.points
        // A single-point stroke is a round dab. A stroke with no points covers nothing, because
        // zipWithNext on an empty list yields no segments.
        if (points.size == 1) return hypot(points[0].x - x, points[0].y - y) <= reach
        return points.zipWithNext().any { (a, b) -> distanceToSegment(x, y, a.x, a.y, b.x, b.y) <= reach }
    }

    private fun distanceToSegment(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax
        val dy = by - ay
        val lengthSq = dx * dx + dy * dy
        // t is where the point projects onto the segment, as a fraction of the segment's length,
        // clamped to its ends. For example, a segment from (0,0) to (10,0) and the point (15,3)
        // give t = 1.5, clamped to 1. The distance is then measured to (10,0): hypot(5,3) ≈ 5.83.
        // A zero-length segment measures from a itself.
        val t = if (lengthSq == 0f) 0f else (((px - ax) * dx + (py - ay) * dy) / lengthSq).coerceIn(0f, 1f)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
    }
}
