/*
 * Holds a dismiss callback and shows it as a close icon button when the instance is invoked.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// 反馈弹窗的关闭按钮（点击回调 onDismiss）
internal class FeedbackCloseButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onDismiss) {
            // The content description gives the icon-only button a label for accessibility
            // services.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "关闭"
            )
        }
    }
}
