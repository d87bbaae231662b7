/*
 * Draws the undo icon at a fixed size and always shows it, switching only its tint on canUndo.
 * When undo is unavailable the icon stays in place but uses the second color.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class UndoIconContent(
    private val canUndo: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Undo,
            contentDescription = "撤销上一步",
            modifier = Modifier.size(24.dp),
            tint = Color(if (canUndo) 0xFF202328 else 0xFFC9CCD1),
        )
    }
}
