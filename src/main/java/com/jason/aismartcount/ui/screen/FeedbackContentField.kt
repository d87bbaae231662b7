/*
 * Shows a full-size, borderless text field that reads its text from the shared UI state and sends
 * each edit to the view model. Typed text appears only after that state's content changes.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jason.aismartcount.ui.viewmodel.FeedbackUiState
import com.jason.aismartcount.ui.viewmodel.FeedbackViewModel

// 反馈内容输入框：绑定 uiState.content 并回调 viewModel.updateContent
internal class FeedbackContentField(
    private val viewModel: FeedbackViewModel,
    private val uiState: State<FeedbackUiState>
) {
    @Composable
    operator fun invoke() {
        // Reading uiState.value inside the composable subscribes it to the state, so it recomposes
        // whenever content changes.
        val content = uiState.value.content
        // remember keyed on viewModel keeps one callback across recompositions and recreates it
        // only for a different view model. The transparent colors remove the default background
        // and underline.
        TextField(
            value = content,
            onValueChange = remember(viewModel) { { viewModel.updateContent(it) } },
            modifier = Modifier.fillMaxSize(),
            placeholder = {
                Text(
                    text = "请描述您遇到的问题或建议..."
                )
            },
            colors = TextFieldDefaults.colors(
                focusedContainerColor   = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                disabledContainerColor  = Color.Transparent,
                focusedIndicatorColor   = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
    }
}
