/*
 * Puts a save failure into Compose state: the exception message, or fallback text when it has
 * none, plus the flag that shows the snackbar.
 */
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
        saveErrorMessage.value = error.message ?: "保存失败"
        showSaveErrorSnackbar.value = true
    }
}

/**
 * Same as ShowSaveError, but its fallback text names a failed re-recognition after cropping.
 */
internal fun showSaveError(
    error: Exception,
    saveErrorMessage: MutableState<String?>,
    showSaveErrorSnackbar: MutableState<Boolean>,
) {
    saveErrorMessage.value = error.message ?: "裁剪后重新识别失败"
    showSaveErrorSnackbar.value = true
}
