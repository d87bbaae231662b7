/*
 * Renders a back-arrow icon button that runs the stored dismiss callback on each tap.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 返回按鈕內容（點擊時呼叫 onDismiss）
 */
internal class DismissIconContent(private val onDismiss: () -> Unit) {
    /**
     * Being an invoke operator, the instance is called like a composable function, as in
     * content().
     */
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onDismiss
        ) {
            Icon(Icons.Default.ArrowBack, contentDescription = "返回")
        }
    }
}
