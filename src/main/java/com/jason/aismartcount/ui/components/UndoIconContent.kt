/*
 * Draws a 12dp undo icon whose tint shows whether undo is available, black when it is and gray
 * when it is not.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 小尺寸撤销图标（12dp），不可撤销时显示为灰色
internal class UndoIconContent(private val canUndo: Boolean) {
    @Composable
    fun invoke() {
        // Only the colour changes; no click handling is attached here, so callers must block the
        // action themselves.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Undo,
            contentDescription = "撤销",
            modifier = Modifier.size(12.dp),
            tint = if (canUndo) Color.Black else Color.Gray
        )
    }
}
