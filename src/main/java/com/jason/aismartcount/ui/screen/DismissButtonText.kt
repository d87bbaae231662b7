/*
 * Draws a dialog's dismiss text at 16sp in Medium weight, one step lighter than the SemiBold
 * confirm labels.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 对话框取消按钮文本。
 *
 * @property dismissText 取消按钮显示文本
 */
internal class DismissButtonText(
    private val dismissText: String
) {
    /**
     * The RowScope receiver limits calls to row content such as a button's content lambda.
     */
    @Composable
    fun RowScope.invoke() {
        Text(
            dismissText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
