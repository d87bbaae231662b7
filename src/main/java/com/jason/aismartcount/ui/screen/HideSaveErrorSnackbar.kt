/*
 * Waits 3000 ms inside a coroutine, then sets the save-error snackbar flag to false.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * 隐藏保存失败提示
 */
suspend fun hideSaveErrorSnackbar(showSaveErrorSnackbar: MutableState<Boolean>) {
    delay(3000L)
    showSaveErrorSnackbar.value = false
}
