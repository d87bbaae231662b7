/*
 * Holds a confirm button's text and draws it as 16sp semibold Text.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 对话框确认按钮文本。
 *
 * @property confirmText 确认按钮显示文本
 */
internal class ConfirmButtonText(
    private val confirmText: String
) {
    /**
     * The receiver is RowScope, so invoke() is reachable only inside a row scope with this object
     * also in scope, for example via with(instance).
     */
    @Composable
    fun RowScope.invoke() {
        Text(
            confirmText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
