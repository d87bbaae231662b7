/*
 * Renders one manual-count history row for a lazy list as a white rounded card with a light
 * border. Tapping the card passes the record to onOpen. The card's body, including the delete
 * action, is drawn by ManualHistoryRecordContent.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jason.aismartcount.data.model.ManualCountHistoryRecord

internal class ManualHistoryItemContent(
    private val items: List<ManualCountHistoryRecord>,
    private val onOpen: (ManualCountHistoryRecord) -> Unit,
    private val onDelete: (ManualCountHistoryRecord) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the list lookup throws.
        val record = items[index]
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(record, onOpen) { { onOpen(record) } }),
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE8E9EC))
        ) {
            ManualHistoryRecordContent(
                record = record,
                onDelete = onDelete
            )
        }
    }
}
