/*
 * Sets the given style-edit flag state back to false.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

/**
 * 清除样式已编辑标记
 */
internal fun clearHasStyleEdits(hasStyleEdits: MutableState<Boolean>) {
    hasStyleEdits.value = false
}
