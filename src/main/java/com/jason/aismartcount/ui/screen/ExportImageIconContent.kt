/*
 * Shows the icon slot of an export action, chosen by a flag fixed when the instance is built.
 * While an export runs it draws a small progress spinner; otherwise it draws a share icon in the
 * same color.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ExportImageIconContent(
    private val isExporting: Boolean,
) {
    @Composable
    operator fun invoke() {
        // The flag is a constructor value, so the content only changes when the caller builds a
        // new instance with a different flag.
        if (isExporting) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color(0xFF202328),
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                imageVector = Icons.Outlined.Share,
                contentDescription = "导出图片",
                modifier = Modifier.size(25.dp),
                tint = Color(0xFF202328),
            )
        }
    }
}
