/*
 * Renders the login button's content from the auth UI state: a 20dp white progress spinner while
 * loading, otherwise white semibold text, laid out inside the button's row.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jason.aismartcount.ui.viewmodel.AuthUiState

/**
 * 登录按钮内部标签：加载中显示进度指示，否则显示「确认」文字。
 */
@Composable
fun RowScope.LoginButtonLabel(uiState: State<AuthUiState>) {
    // Reading uiState.value here during composition subscribes this label to the state, so it
    // recomposes and swaps between spinner and text whenever isLoading changes.
    if (uiState.value.isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White
        )
    } else {
        Text(
            text = "确认",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
