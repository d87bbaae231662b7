/*
 * Draws one entry of a lazy list of named material groups as a category section, picking the group
 * by the item index. A pick in the section goes through a MaterialTypePickerCategoryCallback built
 * from the caller's onSelect, scope and onDismiss and the shared isDismissing and sheetVisible
 * states.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.MaterialNamedGroup
import kotlinx.coroutines.CoroutineScope

/**
 * Built once with the data and callbacks, then invoked for each list item, so every row compares
 * against the same effectiveSelectedId.
 */
internal class MaterialTypePickerItemContent(
    private val items: List<MaterialNamedGroup>,
    private val effectiveSelectedId: String,
    private val onToggleFavorite: (MaterialCategory) -> Unit,
    private val onSelect: (MaterialCategory) -> Unit,
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val isDismissing: MutableState<Boolean>,
    private val sheetVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within the bounds of items, or this throws.
        val group = items[index]
        MaterialCategorySectionIos(
            group = group,
            selectedCategoryId = effectiveSelectedId,
            onToggleFavorite = onToggleFavorite,
            onSelect =
                remember(onSelect, scope, onDismiss) {
                    // The callback object is remembered with onSelect, scope and onDismiss as
                    // keys, so it is kept across recompositions and rebuilt only when one of those
                    // three changes.
                    MaterialTypePickerCategoryCallback(
                        onSelect = onSelect,
                        scope = scope,
                        isDismissing = isDismissing,
                        onDismiss = onDismiss,
                        sheetVisible = sheetVisible,
                    )
                },
        )
    }
}
