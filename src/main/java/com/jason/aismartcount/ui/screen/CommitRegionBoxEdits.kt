/*
 * Commits region box edits by making the current box the new saved baseline, then clears the
 * unsaved-changes flag.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

import com.jason.aismartcount.data.model.RegionBox

internal fun commitRegionBoxEdits(
    hasRegionBoxEdits: Boolean,
    regionBox: MutableState<RegionBox?>,
    initialRegionBox: MutableState<RegionBox?>,
    hasUnsavedChanges: MutableState<Boolean>
) {
    if (hasRegionBoxEdits) {
        initialRegionBox.value = regionBox.value
    }
    // Cleared even when no box edits were made.
    hasUnsavedChanges.value = false
}
