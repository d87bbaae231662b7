/*
 * Draws the group filter chip at position index. The group id there is resolved to a label, and
 * the chip is marked selected when that id equals selectedGroupId. A click passes the same id to
 * onGroup, and that id may be null.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jason.aismartcount.data.model.MaterialNamedGroup

internal class GroupChipItem(
    private val items: List<String?>,
    private val groups: List<MaterialNamedGroup>,
    private val selectedGroupId: String?,
    private val onGroup: (String?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val groupId = items[index]
        // A null id is the chip labelled 全部, which is selected when selectedGroupId is also null.
        // A non-null id with no matching group gets an empty label.
        val label = if (groupId != null) {
            groups.firstOrNull { it.id == groupId }?.title.orEmpty()
        } else {
            "全部"
        }
        SearchChip(
            text = label,
            selected = selectedGroupId == groupId,
            onClick = { onGroup(groupId) }
        )
    }
}
