/*
 * Draws a rounded, outlined "add tag" button: a row with a plus icon and a label, where a tap
 * anywhere on the row calls onAdd.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Extension on LazyItemScope, so it can only be called from an item block of a lazy list.
 */
@Composable
internal fun LazyItemScope.AddTagItem(onAdd: () -> Unit) {
    // Modifier order matters: clip comes before clickable so the press ripple stays inside the
    // rounded corners, border reuses the same 11.dp shape to match the clip, and padding comes
    // after clickable so the padded area also responds to taps.
    Row(
        modifier = Modifier
            .height(41.dp)
            .clip(RoundedCornerShape(11.dp))
            .border(1.dp, Color(0xFFBFC3C9), RoundedCornerShape(11.dp))
            .clickable(onClick = onAdd)
            .padding(horizontal = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(5.5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description because the text beside it already names the action for screen
        // readers.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = Color(0xFF4F5660)
        )
        // Shares the icon's tint so the icon and label read as one control.
        Text(
            text = "添加标签",
            color = Color(0xFF4F5660),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
