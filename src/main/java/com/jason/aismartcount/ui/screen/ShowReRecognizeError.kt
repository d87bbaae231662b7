/*
 * Uses the throwable's message as the detail error, or a fixed text when it is null.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

internal suspend fun showReRecognizeError(e: Throwable, detailErrorMessage: MutableState<String?>) {
    detailErrorMessage.value = e.message ?: "\u518d\u6b21\u8bc6\u522b\u5931\u8d25"
}
