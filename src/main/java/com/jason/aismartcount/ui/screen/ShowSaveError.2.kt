package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

internal fun showSaveError(
    error: Exception,
    saveErrorMessage: MutableState<String?>,
    showSaveErrorSnackbar: MutableState<Boolean>,
) {
    // Uses a fixed message when the exception carries none.
    saveErrorMessage.value = error.message ?: "裁剪后重新识别失败"
    showSaveErrorSnackbar.value = true
}
