/*
 * Renders the body of a logout confirmation dialog inside a column supplied by the caller: a
 * title, a hint line, a thin divider, then a row holding a cancel button and a confirm button. The
 * class keeps the logout callback and a visibility flag shared with the caller. Both buttons set
 * that flag to false to close the dialog, and only the confirm button then calls onLogout. Calling
 * the instance like a function inside a column draws the content.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * showDialog belongs to the caller, and this class only ever writes false to it, so opening the
 * dialog happens elsewhere.
 */
internal class LogoutButtonColumnContent(
    private val onLogout: () -> Unit,
    private val showDialog: MutableState<Boolean>,
) {
    /**
     * with(columnScope) makes the caller's ColumnScope the receiver, so the inner Column is laid
     * out as that column's child.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) = with(columnScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 标题
            Text(
                text = "退出登录",
                modifier = Modifier.padding(top = 20.dp, bottom = 12.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color.Black,
            )

            // 提示文字
            Text(
                text = "退出后需要重新登录才能继续使用",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                fontSize = 15.sp,
                color = Color.Gray,
            )

            // 按钮区域
            HorizontalDivider(
                modifier = Modifier.padding(top = 16.dp),
                thickness = 0.5.dp,
                color = Color.Gray.copy(alpha = 0.2f),
            )

            // Each button takes weight(1f), so they split the width left after the divider
            // equally. The confirm button clears showDialog before calling onLogout, so the dialog
            // closes even if the callback navigates away.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // 取消按钮
                TextButton(
                    onClick = { showDialog.value = false },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color(0xFF007AFF)
                    ),
                    content = { Text("取消") }
                )

                // fillMaxHeight stretches to the Row's fixed 48dp height, drawing a full-height
                // line between the two buttons.
                VerticalDivider(
                    modifier = Modifier.fillMaxHeight(),
                    thickness = 0.5.dp,
                    color = Color.Gray.copy(alpha = 0.2f),
                )

                // 退出登录按钮（红色）
                TextButton(
                    onClick = {
                        showDialog.value = false
                        onLogout()
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color.Red
                    ),
                    content = { Text("退出登录") },
                )
            }
        }
    }
}
