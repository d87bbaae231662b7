/*
 * Sets the detail re-recognizing flag to true; nothing here resets it.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

internal suspend fun markReRecognizing(detailReRecognizing: MutableState<Boolean>) {
    detailReRecognizing.value = true
}
