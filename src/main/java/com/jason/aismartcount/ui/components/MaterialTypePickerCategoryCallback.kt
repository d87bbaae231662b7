/*
 * Turns a category pick in the material type picker into two actions: the category goes to the
 * caller's onSelect, then the sheet closes through dismissSheet using the coroutine scope and
 * shared sheet states passed in at construction.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.model.MaterialCategory
import kotlinx.coroutines.CoroutineScope

/**
 * Because it implements the (MaterialCategory) -> Unit function type, an instance can be passed
 * directly wherever a category click handler is expected.
 */
internal class MaterialTypePickerCategoryCallback(
    private val onSelect: (MaterialCategory) -> Unit,
    private val scope: CoroutineScope,
    private val isDismissing: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val sheetVisible: MutableState<Boolean>
) : (MaterialCategory) -> Unit {

    /**
     * The choice is reported before the sheet starts closing.
     */
    override fun invoke(category: MaterialCategory) {
        onSelect(category)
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
