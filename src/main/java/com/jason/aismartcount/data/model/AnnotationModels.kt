/*
 * Converts between the in-app AnnotationStyle and the string-based DisplayStyle, writing shapes as
 * lowercase names and colors as #RRGGBB text. Going out, both circle shapes become "circle" and
 * only isSolid keeps them apart. Coming back, unknown names fall back to a circle chosen by
 * isSolid, and missing radius fields or unparsable colors keep the base style's values.
 */
package com.jason.aismartcount.data.model

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.util.Locale

fun AnnotationStyle.toDisplayStyle(includeRadius: Boolean): DisplayStyle {
    // SolidCircle and HollowCircle share one name, so which circle it was survives only through
    // isSolid.
    val shapeText = when (shape) {
        AnnotationShape.Square -> "square"
        AnnotationShape.Cross -> "cross"
        AnnotationShape.Triangle -> "triangle"
        AnnotationShape.SolidCircle, AnnotationShape.HollowCircle -> "circle"
    }
    // isSolid is forced true for SolidCircle and false for HollowCircle, and both radius fields
    // are null unless includeRadius is set.
    return DisplayStyle(
        shape = shapeText,
        isSolid = shape == AnnotationShape.SolidCircle || (isSolid && shape != AnnotationShape.HollowCircle),
        color = color.toHexColor(),
        opacity = opacity,
        showNumbering = showNumbering,
        useUniformRadius = if (includeRadius) useUniformRadius else null,
        uniformRadius = if (includeRadius) uniformRadius else null
    )
}

fun DisplayStyle.toAnnotationStyle(
    base: AnnotationStyle = AnnotationStyle()
): AnnotationStyle {
    // Locale.US keeps lowercasing the same on any device locale; for example "circle" with isSolid
    // false becomes HollowCircle.
    val shape = when (this.shape.lowercase(Locale.US)) {
        "square", "box" -> AnnotationShape.Square
        "cross" -> AnnotationShape.Cross
        "triangle" -> AnnotationShape.Triangle
        "solid_circle", "solidcircle" -> AnnotationShape.SolidCircle
        else -> if (isSolid) AnnotationShape.SolidCircle else AnnotationShape.HollowCircle
    }
    return base.copy(
        shape = shape,
        isSolid = isSolid || shape == AnnotationShape.SolidCircle,
        color = color.toComposeColor(base.color),
        opacity = opacity.coerceIn(0f, 1f),
        showNumbering = showNumbering,
        useUniformRadius = useUniformRadius ?: base.useUniformRadius,
        uniformRadius = uniformRadius ?: base.uniformRadius
    )
}

private fun Color.toHexColor(): String {
    // Alpha is masked off because opacity travels separately; for example 0x8000FF00 is written as
    // #00FF00.
    val rgb = toArgb() and 0x00FFFFFF
    return "#%06X".format(Locale.US, rgb)
}

/**
 * Any parse failure, such as a malformed string, returns fallback instead of throwing.
 */
internal fun String.toComposeColor(fallback: Color = Color.Gray): Color {
    return try {
        Color(android.graphics.Color.parseColor(this))
    } catch (_: Exception) {
        fallback
    }
}
