/*
 * Makes the region box being saved the new baseline and clears both edit flags, so nothing counts
 * as unsaved.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.model.RegionBox

/**
 * 重置编辑状态任务
 */
internal class ResetEditState(
    private val regionBoxToSave: RegionBox?,
    private val initialRegionBox: MutableState<RegionBox?>,
    private val hasUnsavedChanges: MutableState<Boolean>,
    private val hasStyleEdits: MutableState<Boolean>
) {
    operator fun invoke() {
        // A null box is also stored as the baseline.
        initialRegionBox.value = regionBoxToSave
        hasUnsavedChanges.value = false
        hasStyleEdits.value = false
    }
}
