package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

/**
 * 显示保存错误任务
 */
internal class ShowSaveError(
    private val error: Exception,
    private val saveErrorMessage: MutableState<String?>,
    private val showSaveErrorSnackbar: MutableState<Boolean>
) {
    operator fun invoke() {
        // Uses a fixed text when the exception has no message. It is set before the snackbar is
        // shown.
        saveErrorMessage.value = error.message ?: "保存失败"
        showSaveErrorSnackbar.value = true
    }
}
