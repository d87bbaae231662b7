/*
 * Stores a thrown error's message for display, using a fixed fallback text when the message is
 * null.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

internal fun showRecognitionError(
    error: Throwable,
    detailErrorMessage: MutableState<String?>
) {
    detailErrorMessage.value = error.message ?: "再次识别失败"
}
