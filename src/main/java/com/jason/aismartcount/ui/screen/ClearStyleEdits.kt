/*
 * Resets the style-edit flag so no style changes are pending.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

private suspend fun clearStyleEdits(
    hasStyleEdits: MutableState<Boolean>
) {
    hasStyleEdits.value = false
}
