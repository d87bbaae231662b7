/*
 * Shows the edit toggle label: "完成" while editing and "编辑" otherwise, in fixed blue, 14sp,
 * medium-weight text. Reading isEditing.value ties recomposition to mode changes.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 编辑按钮文本
 */
@Composable
private fun RowScope.EditDoneLabel(isEditing: MutableState<Boolean>) {
    Text(
        text = if (isEditing.value) "完成" else "编辑",
        color = Color(0xFF007AFF),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium
    )
}
