/*
 * Suspends while the phone-format error snackbar shows and returns once it is dismissed.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarHostState

/**
 * 展示「手机号格式不正确」提示。
 */
internal suspend fun showPhoneFormatSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("手机号格式不正确")
}
