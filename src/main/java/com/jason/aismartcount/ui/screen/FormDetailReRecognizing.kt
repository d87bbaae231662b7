/*
 * Sets the shared re-recognition flag to true; nothing here ever clears it.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

internal fun markFormDetailReRecognizing(
    detailReRecognizing: MutableState<Boolean>
) {
    detailReRecognizing.value = true
}
