/*
 * Marks the current edits as saved. The region box becomes the new baseline only when it was
 * edited, and the unsaved-changes flag is always cleared.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

import com.jason.aismartcount.data.model.RegionBox

private suspend fun markEditsSaved(
    hasRegionBoxEdits: Boolean,
    regionBox: MutableState<RegionBox?>,
    initialRegionBox: MutableState<RegionBox?>,
    hasUnsavedChanges: MutableState<Boolean>
) {
    if (hasRegionBoxEdits) {
        initialRegionBox.value = regionBox.value
    }
    hasUnsavedChanges.value = false
}
