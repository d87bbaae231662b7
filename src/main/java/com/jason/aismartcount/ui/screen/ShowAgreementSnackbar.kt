/*
 * Suspends while the agreement reminder snackbar shows and returns once it is dismissed.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarHostState

/**
 * 展示「须先同意用户协议」提示。
 */
internal suspend fun showAgreementSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("请先阅读并同意《用户协议》《隐私声明》")
}
