package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

import com.jason.aismartcount.data.model.DisplayStyle

/**
 * Clears the initial display style and marks the display style and the
 * history entry cache as prepared.
 */
internal fun initRecognitionResultHistoryState(
    initialDisplayStyle: MutableState<DisplayStyle?>,
    isDisplayStylePrepared: MutableState<Boolean>,
    isHistoryEntryCachePrepared: MutableState<Boolean>
) {
    // A history entry starts with no initial style, yet both flags are still marked as prepared.
    initialDisplayStyle.value = null
    isDisplayStylePrepared.value = true
    isHistoryEntryCachePrepared.value = true
}
