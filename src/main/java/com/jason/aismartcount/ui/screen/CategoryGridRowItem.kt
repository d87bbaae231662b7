/*
 * Renders one row of the category grid: invoke takes the row at the given index from the
 * pre-chunked items and passes it to CategoryGridRow, along with the shared column count, selected
 * id and callbacks.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.jason.aismartcount.data.model.MaterialCategory

internal class CategoryGridRowItem(
    private val items: List<List<MaterialCategory>>,
    private val columns: Int,
    private val selectedCategoryId: String,
    private val onToggleFavorite: (String) -> Unit,
    private val onSelectIdle: (String) -> Unit
) {
    /**
     * The scope argument is never read, and an index outside items throws from the list lookup.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        CategoryGridRow(
            rowItems = items[index],
            columns = columns,
            selectedCategoryId = selectedCategoryId,
            onToggleFavorite = onToggleFavorite,
            onSelectIdle = onSelectIdle
        )
    }
}
