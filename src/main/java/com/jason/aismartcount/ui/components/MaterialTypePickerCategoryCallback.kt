package com.jason.aismartcount.ui.components

import androidx.compose.runtime.MutableState

internal class MaterialTypePickerCategoryCallback(
    private val onSelect: (com.jason.aismartcount.data.model.MaterialCategory) -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isDismissing: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val sheetVisible: MutableState<Boolean>
) : (com.jason.aismartcount.data.model.MaterialCategory) -> Unit {

    /**
     * The choice is reported before the sheet starts closing.
     */
    override fun invoke(cat: com.jason.aismartcount.data.model.MaterialCategory) {
        onSelect(cat)
        // Closing goes through dismissSheet with a duration of 200, sharing the dismissing flag
        // and visibility state with the sheet.
        dismissSheet(
            scope = scope,
            isDismissing = isDismissing,
            onDismiss = onDismiss,
            sheetVisible = sheetVisible,
            dismissAnimDuration = 200L
        )
    }
}
