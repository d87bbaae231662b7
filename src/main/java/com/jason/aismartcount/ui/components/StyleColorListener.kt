/*
 * Turns a chosen color into a style update by sending the held style, with only its color
 * replaced, to onStyleChange.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.ui.graphics.Color
import com.jason.aismartcount.data.model.AnnotationStyle

internal class StyleColorListener(
    private val onStyleChange: (AnnotationStyle) -> Unit,
    private val style: AnnotationStyle
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        // Each call starts from the same held style, so colors from earlier calls are not carried
        // forward.
        onStyleChange(style.copy(color = color))
    }
}
