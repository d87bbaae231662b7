/*
 * Picks the submit button's inner content from the shared UI state: a small white spinner while
 * isSubmitting is true, otherwise a white semi-bold label.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.ui.viewmodel.FeedbackUiState

// 反馈提交按钮内容：提交中（CircularProgressIndicator）或空闲（"提交反馈"）
internal class FeedbackSubmitButtonContent(
    private val uiState: State<FeedbackUiState>
) {
    /**
     * As a RowScope extension, it can be called directly inside a Row-scoped content lambda such
     * as a button's. Reading uiState.value here makes it recompose when isSubmitting changes.
     */
    @Composable
    fun RowScope.invoke() {
        if (uiState.value.isSubmitting) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = Color.White
            )
        } else {
            Text(
                text = "提交反馈",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                color = Color.White
            )
        }
    }
}
