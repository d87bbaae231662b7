/*
 * Draws one row of similar-category cards for a lazy list, taking the row at the given index from
 * the pre-chunked items. Each card gets equal weight and reports its own category through
 * onSelectSimilar when clicked.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jason.aismartcount.data.model.MaterialCategory

internal class SimilarCardRowItem(
    private val items: List<List<MaterialCategory>>,
    private val largeText: Boolean,
    private val onSelectSimilar: (MaterialCategory) -> Unit
) {
    /**
     * The scope argument is never read, and an index outside items throws from the list lookup.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rowItems = items[index]

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {

            rowItems.forEach { category ->

                SimilarCard(
                    category = category,
                    modifier = Modifier.weight(1f),
                    onClick = { onSelectSimilar(category) }
                )

            }

            // 如果最后只有一个，占位

            if (!largeText && rowItems.size == 1) {
                // When largeText is off, a row holding one card gets an empty slot of equal
                // weight, so the card takes about half the row instead of stretching across it.
                Spacer(
                    modifier = Modifier
                        .weight(1f)
                )
            }
        }
    }
}
