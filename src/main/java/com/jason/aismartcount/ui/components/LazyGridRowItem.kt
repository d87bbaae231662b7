/*
 * Builds the content lambda for one row of a lazy list that shows categories already split into
 * rows as a three-column grid of equal-width cards. The card whose id equals effectiveSelectedId
 * is marked selected.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jason.aismartcount.data.model.MaterialCategory

/**
 * The returned lambda takes a row index and looks it up in items, so that index must lie within
 * items' bounds.
 */
internal fun LazyGridRowItem(
    items: List<List<MaterialCategory>>,
    effectiveSelectedId: String,
    onToggleFavorite: (MaterialCategory) -> Unit,
    onSelect: (MaterialCategory) -> Unit,
    darkStyle: Boolean,
): @Composable LazyItemScope.(Int) -> Unit = { rowIndex ->
    val row = items[rowIndex]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each card gets weight 1, so it shares the row width equally with any padding spacers.
        row.forEach { category ->
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // The callbacks capture this category, so the card's argument-less handlers still
                // report which category was acted on.
                MaterialCategoryCard(
                    category = category,
                    isSelected = category.id == effectiveSelectedId,
                    onToggleFavorite = { onToggleFavorite(category) },
                    onSelect = { onSelect(category) },
                    darkStyle = darkStyle,
                )
            }
        }
        // Pad short rows so every row keeps three equal columns.
        repeat(3 - row.size) {
            // A row of two cards gets one spacer. A row of three or more gets none, because repeat
            // with a count of zero or less does not run.
            Spacer(Modifier.weight(1f))
        }
    }
}
