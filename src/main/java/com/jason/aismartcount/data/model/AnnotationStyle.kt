/*
 * Describes how annotation markers are drawn: shape, color, opacity, radius and numbering. By
 * default it is an opaque green hollow circle with radius 20, and uniformRadius is used.
 */
package com.jason.aismartcount.data.model

import androidx.compose.ui.graphics.Color

// 标注样式数据类
data class AnnotationStyle(
    val shape: AnnotationShape = AnnotationShape.HollowCircle,
    val isSolid: Boolean = true,
    val color: Color = Color.Green,
    val opacity: Float = 1.0f,
    val uniformRadius: Float = 20f,
    val showNumbering: Boolean = false,
    val useUniformRadius: Boolean = true
) {
    companion object {
        /**
         * Twelve fixed opaque colors; those without a built-in Color constant are given as
         * 0xAARRGGBB literals.
         */
        val PresetColors = listOf(
            Color.Red,
            Color.Green,
            Color.Blue,
            Color.Yellow,
            Color(0xFF800080), // Purple
            Color(0xFFFFA500), // Orange
            Color(0xFFFFC0CB), // Pink
            Color.Cyan,
            Color(0xFF00FF7F), // Spring Green
            Color(0xFF008080), // Teal
            Color(0xFF4B0082), // Indigo
            Color(0xFFA52A2A)  // Brown
        )
    }
}
