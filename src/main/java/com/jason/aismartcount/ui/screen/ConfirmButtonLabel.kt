/*
 * Shows one fixed confirm string as 16sp semibold text for a dialog button.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 对话框确认按钮标签。
 *
 * @property confirmText 按钮显示文本
 */
internal class ConfirmButtonLabel(
    private val confirmText: String
) {
    /**
     * This is a member extension on RowScope, so a call needs this instance and a RowScope
     * receiver together, as in a Material3 button's content lambda.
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
