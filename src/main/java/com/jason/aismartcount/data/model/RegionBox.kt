/*
 * Holds a box in image pixel coordinates and tests points against it with edges included. It also
 * clamps the box into an image: constrained pins the origin so a minimum-size box fits, bounds
 * width and height, then keeps an optional margin from every edge.
 */
package com.jason.aismartcount.data.model

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * 截图区域在图片坐标系中的矩形（左上角 x, y，宽, 高）。
 */
data class RegionBox(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
) {
    /** 点是否在该矩形内（含边界） */
    fun contains(px: Float, py: Float): Boolean =
        px in x..(x + width) && py in y..(y + height)

    fun contains(dot: Dot): Boolean = contains(dot.x, dot.y)

    companion object {
        /** 整图默认区域 */
        fun fullImage(imageWidth: Float, imageHeight: Float) =
            RegionBox(0f, 0f, imageWidth, imageHeight)
    }

    /**
     * 约束到图片边界内，并按最小边长与可选内边距收紧（输出 [0,imageWidth]×[0,imageHeight] 坐标系）。
     */
    fun constrained(
        imageWidth: Float,
        imageHeight: Float,
        minSize: Float = 80f,
        marginPx: Float = 0f,
    ): RegionBox {
        // The minimum side never exceeds the image side, so a 60-pixel-wide image gives minW 60
        // rather than 80.
        val minW = minSize.coerceAtMost(imageWidth)
        val minH = minSize.coerceAtMost(imageHeight)
        val m = marginPx.coerceAtLeast(0f)
        val maxW = if (m > 0f) (imageWidth - 2 * m).coerceAtLeast(minW) else imageWidth
        val maxH = if (m > 0f) (imageHeight - 2 * m).coerceAtLeast(minH) else imageHeight
        // The origin is pinned so a box of minW still fits: in a 1000×800 image, x 950 becomes
        // 920, and a width of 200 then shrinks to 80.
        var x0 = x.coerceIn(0f, (imageWidth - minW).coerceAtLeast(0f))
        var y0 = y.coerceIn(0f, (imageHeight - minH).coerceAtLeast(0f))
        var w = width.coerceIn(minW, imageWidth - x0)
        var h = height.coerceIn(minH, imageHeight - y0)
        if (x0 + w > imageWidth) {
            w = imageWidth - x0
            if (w < minW) {
                x0 = (imageWidth - minW).coerceIn(0f, imageWidth - minW)
                w = minW
            }
        }
        if (y0 + h > imageHeight) {
            h = imageHeight - y0
            if (h < minH) {
                y0 = (imageHeight - minH).coerceIn(0f, imageHeight - minH)
                h = minH
            }
        }
        w = w.coerceAtLeast(minW).coerceAtMost(maxW)
        h = h.coerceAtLeast(minH).coerceAtMost(maxH)
        // With a margin, the box keeps at least m from every edge; for example, m 20 in width 1000
        // holds x0 within [20, 980 - w].
        if (m > 0f) {
            val maxX = (imageWidth - w - m).coerceAtLeast(m)
            val maxY = (imageHeight - h - m).coerceAtLeast(m)
            x0 = x0.coerceIn(m, maxX)
            y0 = y0.coerceIn(m, maxY)
        }
        return RegionBox(x0, y0, w, h)
    }
}
