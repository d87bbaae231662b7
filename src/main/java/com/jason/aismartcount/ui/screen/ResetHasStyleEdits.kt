/*
 * Clears the shared style-edits flag by setting its state to false.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

private fun resetHasStyleEdits(hasStyleEdits: MutableState<Boolean>) {
    hasStyleEdits.value = false
}
