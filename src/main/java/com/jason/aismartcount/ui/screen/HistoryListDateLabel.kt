/*
 * Draws the date heading for one group of history records as a full-width, gray, semibold 14sp
 * line of text, called with a LazyItemScope so it can be placed as an item in a lazy list.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jason.aismartcount.data.model.GroupedHistoryRecord

class HistoryListDateLabel(
    private val group: GroupedHistoryRecord
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The chained paddings add up to 16dp left and right, 8dp above and 4dp below, so the
        // heading sits closer to its own records than to the group before it.
        Text(
            text = group.date,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color.Gray,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 4.dp)
                .padding(top = 8.dp)
        )
    }
}
