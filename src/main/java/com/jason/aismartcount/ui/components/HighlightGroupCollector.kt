/*
 * Writes each emitted string into the given Compose state, so the collected flow drives the
 * highlighted group id directly.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class HighlightGroupCollector(
    private val highlightedGroupId: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        highlightedGroupId.value = value
    }
}
