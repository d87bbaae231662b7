/*
 * Converts one backend marker, given either as two opposite corners or as a circle, into a
 * RegionBox constrained to the image size; complete rectangle fields take precedence over circle
 * fields.
 */
package com.jason.aismartcount.data.model

/**
 * 后端标框返回的单个项。
 *
 * 兼容性说明：
 * - x1/y1/x2/y2：矩形格式的两个对角坐标
 * - x/y/r：圆形格式的圆心坐标和半径
 */
data class BoxDotItem(
    val x1: Float? = null,
    val y1: Float? = null,
    val x2: Float? = null,
    val y2: Float? = null,
    val x: Float? = null,
    val y: Float? = null,
    val r: Float? = null
) {
    fun toRegionBox(imageWidth: Float, imageHeight: Float): RegionBox? {
        // 优先用矩形格式（x1/y1/x2/y2）
        if (x1 != null && y1 != null && x2 != null && y2 != null) {
            // Corners may arrive in any order, e.g. x1=50, x2=10 gives left=10, width=40.
            val left = minOf(x1, x2)
            val top = minOf(y1, y2)
            val right = maxOf(x1, x2)
            val bottom = maxOf(y1, y2)
            return RegionBox(
                x = left,
                y = top,
                width = right - left,
                height = bottom - top
            ).constrained(imageWidth, imageHeight)
        }
        // 次用圆形格式（x/y/r）
        if (x != null && y != null && r != null && r > 0) {
            // A circle becomes its bounding square, e.g. x=30, y=40, r=5 gives origin (25,35),
            // size 10×10.
            return RegionBox(
                x = x - r,
                y = y - r,
                width = r * 2,
                height = r * 2
            ).constrained(imageWidth, imageHeight)
        }
        // Null when neither format is complete or the radius is not positive.
        return null
    }
}
