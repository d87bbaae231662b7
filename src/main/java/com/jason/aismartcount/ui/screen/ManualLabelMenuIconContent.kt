/*
 * Draws the small menu glyph for one manual count label. Its accessibility description is the
 * label's name followed by a fixed suffix, so each label's menu trigger is announced with its own
 * name.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.data.model.ManualCountLabel

internal class ManualLabelMenuIconContent(
    private val label: ManualCountLabel,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = "${label.name}菜单",
            modifier = Modifier.size(11.dp),
            tint = Color(0xFF777D86),
        )
    }
}
