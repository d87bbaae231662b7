/*
 * Draws a 12dp redo icon whose tint shows whether redo is available, black when it is and gray
 * when it is not.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 小尺寸恢复图标（12dp），不可恢复时显示为灰色
internal class RedoIconContent(private val canRedo: Boolean) {
    @Composable
    fun invoke() {
        // Only the colour changes; no click handling is attached here, so callers must block the
        // action themselves.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Redo,
            contentDescription = "恢复",
            modifier = Modifier.size(12.dp),
            tint = if (canRedo) Color.Black else Color.Gray
        )
    }
}
