/*
 * Draws the body of a share sheet: a row of three share targets above a collapse arrow. Every tap
 * goes straight to one of the caller's four callbacks, and the code holds no state of its own.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.R

/**
 * The ColumnScope receiver means this can only be called inside a column-scoped parent, such as
 * sheet content.
 */
@Composable
internal fun ColumnScope.ShareActionSheetContent(
    onDismiss: () -> Unit,
    onShareToWeChat: () -> Unit,
    onShareToMoments: () -> Unit,
    onCopyLink: () -> Unit
) {
    // Full width is needed so that centering the children spans the whole sheet, not just the
    // widest child.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp, bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // SpaceEvenly puts equal gaps around and between the three items, inside the 10dp side
        // padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Each item passes its callback through unchanged, so the caller decides whether a
            // share also closes the sheet.
            ShareSheetItem(
                label = "微信",
                containerColor = Color(0xFFE6F5ED),
                iconTint = Color(0xFF21C15A),
                customIcon = R.drawable.ic_wechat_share_custom,
                icon = null,
                onClick = onShareToWeChat
            )
            ShareSheetItem(
                label = "朋友圈",
                containerColor = Color(0xFFE8EEF9),
                iconTint = Color(0xFF4A84E6),
                customIcon = R.drawable.ic_wechat_moments_custom,
                icon = null,
                onClick = onShareToMoments
            )
            ShareSheetItem(
                label = "复制链接",
                containerColor = Color(0xFFEDEFF4),
                iconTint = Color(0xFF6B7280),
                customIcon = R.drawable.ic_share_link_custom,
                icon = null,
                onClick = onCopyLink
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Modifier order matters: clickable comes after size(24) but before padding(2), so the
        // touch area stays 24dp while the drawn arrow is inset to 20dp.
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = "收起",
            modifier = Modifier
                .size(24.dp)
                .clickable(onClick = onDismiss)
                .padding(2.dp),
            tint = Color(0xFFC2C6CF)
        )
    }
}
