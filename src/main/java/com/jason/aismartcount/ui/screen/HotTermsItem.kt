/*
 * Lays out each hot search term from the UI state as a wrapping row of chips. Chips are 10 dp
 * apart horizontally with 8 dp between lines, and tapping one sends its term to onHotTerm.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.ui.viewmodel.MaterialSearchUiState

internal class HotTermsItem(
    private val state: MaterialSearchUiState,
    private val onHotTerm: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Terms are drawn in list order as unselected chips flagged hot, so an empty list
            // leaves the row with no chips.
            state.hotTerms.forEach { term ->
                SearchChip(
                    text = term,
                    selected = false,
                    hot = true,
                    onClick = { onHotTerm(term) }
                )
            }
        }
    }
}
