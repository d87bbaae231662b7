/*
 * Must run in a coroutine: showSnackbar suspends until the snackbar is dismissed, then a further
 * 1500 ms pass before onDismiss is called.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.delay

// 提交成功后的副作用流程：显示 Snackbar → 延迟 1500 ms → dismiss 对话框
internal class FeedbackSubmitEffect(
    private val snackbarHostState: SnackbarHostState,
    private val onDismiss: () -> Unit
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("提交成功")
        delay(1500)
        onDismiss()
    }
}
