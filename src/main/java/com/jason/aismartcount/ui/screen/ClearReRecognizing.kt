/*
 * Sets the shared re-recognizing flag back to false, whatever its current value.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

internal fun clearReRecognizing(detailReRecognizing: MutableState<Boolean>) {
    detailReRecognizing.value = false
}
