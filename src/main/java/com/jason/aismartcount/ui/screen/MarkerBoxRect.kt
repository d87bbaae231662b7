/*
 * Axis-aligned marker box with derived size and center, a hit test that counts the edges as
 * inside, and a scale-then-offset mapping between coordinate spaces.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.ui.geometry.Offset

internal data class MarkerBoxRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    val width: Float
        get() = right - left

    val height: Float
        get() = bottom - top

    val center: Offset
        get() = Offset((left + right) / 2f, (top + bottom) / 2f)

    fun contains(x: Float, y: Float): Boolean {
        return x >= left && x <= right && y >= top && y <= bottom
    }

    /**
     * Each edge is multiplied by scale and then shifted, so left 5 with scale 2 and offsetX 10
     * becomes 20, and the width doubles.
     */
    fun scaled(scale: Float, offsetX: Float, offsetY: Float): MarkerBoxRect {
        return MarkerBoxRect(
            left = left * scale + offsetX,
            top = top * scale + offsetY,
            right = right * scale + offsetX,
            bottom = bottom * scale + offsetY
        )
    }
}
