/*
 * Draws one chip in a horizontal lazy row of material groups, showing the group's title on a
 * single line and marking the group whose id equals highlightedGroupId with a darker border, a
 * darker text colour and a heavier weight. Tapping a chip passes that group's id to onSelect. The
 * highlight moves only when the caller supplies a new highlightedGroupId.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.data.model.MaterialNamedGroup

internal class HorizontalTabItemContent(
    private val items: List<MaterialNamedGroup>,
    private val highlightedGroupId: String,
    private val onSelect: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the row's item count must equal items.size.
        val group = items[index]
        // Only an exact id match is selected: with ids "a" and "b" and highlightedGroupId "b",
        // just the second chip is marked, and an unmatched id marks none.
        val selected = group.id == highlightedGroupId
        Surface(
            onClick = { onSelect(group.id) },
            modifier = Modifier.heightIn(min = 34.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color.White,
            shadowElevation = 0.dp,
            border = BorderStroke(
                1.dp,
                if (selected) Color.Black.copy(alpha = 0.20f) else Color.Black.copy(alpha = 0.08f),
            ),
        ) {
            Text(
                text = group.title,
                modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp),
                color = if (selected) PickerTextPrimary else PickerTextSecondary,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
