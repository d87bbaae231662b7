/*
 * Draws the body of a confirm dialog: a centred bold title, a grey centred message, a faint
 * horizontal rule, then a 50 dp button bar. When a dismiss label is given, the bar splits into two
 * equal-width buttons with a thin vertical rule between them. Otherwise a single full-width button
 * calls onConfirm. Colours, font sizes and the blue button text are fixed here rather than taken
 * from the theme.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no dialog window or state of its own: the caller supplies the texts and both callbacks,
 * and onDismiss can only be reached when dismissText is non-null.
 */
@Composable
internal fun MembershipPayDialogContent(
    title: String,
    message: String,
    dismissText: String?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String
) {
    // Top arrangement with horizontal centring keeps the title, message and button bar stacked in
    // order, and fillMaxWidth lets the divider span the full dialog width.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 标题
        Text(
            text = title,
            modifier = Modifier.padding(top = 20.dp, bottom = 12.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color.Black
        )

        // 内容
        Text(
            text = message,
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 20.dp),
            fontSize = 15.sp,
            color = Color.Gray,
            textAlign = TextAlign.Center
        )

        // 分隔线
        HorizontalDivider(
            thickness = 0.5.dp,
            color = Color.Gray.copy(alpha = 0.2f)
        )

        // 底部按钮区
        if (dismissText != null) {
            // Both buttons carry weight(1f), so they share equally the width left after the 0.5 dp
            // divider. fillMaxHeight stretches each one to the Row's 50 dp, so the whole strip is
            // tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // 取消按钮
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color(0xFF007AFF)
                    )
                ) {
                    // Smart cast makes dismissText a non-null String inside this branch.
                    Text(text = dismissText)
                }

                // 分割线
                VerticalDivider(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(0.5.dp),
                    thickness = 0.5.dp,
                    color = Color.Gray.copy(alpha = 0.2f)
                )

                // 确认按钮
                TextButton(
                    onClick = onConfirm,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color(0xFF007AFF)
                    )
                ) {
                    Text(text = confirmText)
                }
            }
        } else {
            // With a null dismissText there is no cancel path, so the only button fills the width
            // and keeps the same 50 dp height as the two-button bar.
            TextButton(
                onClick = onConfirm,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = Color(0xFF007AFF)
                )
            ) {
                Text(text = confirmText)
            }
        }
    }
}
