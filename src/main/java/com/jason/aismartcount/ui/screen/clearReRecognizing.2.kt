package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Only ever writes false; it never sets the flag to true.
 */
private fun clearReRecognizing(detailReRecognizingDelegate: MutableState<Boolean>) {
        detailReRecognizingDelegate.value = false
}
