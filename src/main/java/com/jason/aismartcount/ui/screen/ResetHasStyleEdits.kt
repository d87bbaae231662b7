package com.jason.aismartcount.ui.screen

/**
 * Clears the pending style-edit flag without touching any other state.
 */
private fun resetHasStyleEdits(hasStyleEdits: androidx.compose.runtime.MutableState<Boolean>) {
    hasStyleEdits.value = false
}
