/*
 * Wraps GroupFilterRow as a lazy-list item. It passes the groups, the selected group id read from
 * the UI state, and the onGroup callback through unchanged.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jason.aismartcount.data.model.MaterialNamedGroup
import com.jason.aismartcount.ui.viewmodel.MaterialSearchUiState

internal class GroupFilterItem(
    private val groups: List<MaterialNamedGroup>,
    private val state: MaterialSearchUiState,
    private val onGroup: (String?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GroupFilterRow(
            groups = groups,
            selectedGroupId = state.selectedGroupId,
            onGroup = onGroup
        )
    }
}
