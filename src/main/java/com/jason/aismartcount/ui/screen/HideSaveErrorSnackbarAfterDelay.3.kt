package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * 保存失败后 3 秒自动关闭提示.
 */
internal suspend fun hideSaveErrorSnackbarAfterDelay(
    showSaveErrorSnackbar: MutableState<Boolean>
) {
    // Cancelling the calling coroutine during the delay leaves the snackbar shown.
    delay(3000)
    showSaveErrorSnackbar.value = false
}
