/*
 * Commits the edited region box as the new baseline when a box edit happened, and always clears
 * the unsaved-changes flag, even without box edits.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.model.RegionBox

/**
 * 若框选有改动，将当前 RegionBox 记为初始值，并清除未保存标记。
 */
internal fun applyRegionBoxEdits(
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
