/*
 * Builds the three entries of a per-label dropdown menu: a visibility toggle, edit and delete,
 * separated by thin inset dividers. Every entry's click first closes the menu by writing false
 * into the shared expanded state, then passes the same label to the matching callback. The menu is
 * therefore already marked closed when the callback runs.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.data.model.ManualCountLabel

internal class ManualLabelMenuContent(
    private val isHidden: Boolean,
    private val canToggleVisibility: Boolean,
    private val menuExpanded: MutableState<Boolean>,
    private val onToggleVisibility: (ManualCountLabel) -> Unit,
    private val label: ManualCountLabel,
    private val onEdit: (ManualCountLabel) -> Unit,
    private val onDelete: (ManualCountLabel) -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Both text and icon are picked from the hidden flag. A hidden label gets the Visibility
        // icon and a visible one gets VisibilityOff, so the entry shows the action a click would
        // take.
        val toggleText = if (isHidden) "显示标记" else "隐藏标记"
        val toggleIcon = if (isHidden) Icons.Default.Visibility else Icons.Default.VisibilityOff

        // Only this entry receives an enabled argument; when canToggleVisibility is false it is
        // passed as disabled.
        ManualLabelMenuItem(
            text = toggleText,
            icon = toggleIcon,
            enabled = canToggleVisibility,
            onClick = remember(menuExpanded, onToggleVisibility, label) {
                object : () -> Unit {
                    override fun invoke() {
                        // Closing comes before the callback so the menu state is false even if the
                        // callback itself reads or changes menu state.
                        menuExpanded.value = false
                        onToggleVisibility(label)
                    }
                }
            },
        )

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp),
            thickness = 0.5.dp,
            color = Color(0xFFEDEEF1),
        )

        ManualLabelMenuItem(
            text = "编辑标签",
            icon = Icons.Default.Edit,
            onClick = remember(menuExpanded, onEdit, label) {
                object : () -> Unit {
                    override fun invoke() {
                        menuExpanded.value = false
                        onEdit(label)
                    }
                }
            },
        )

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp),
            thickness = 0.5.dp,
            color = Color(0xFFEDEEF1),
        )

        ManualLabelMenuItem(
            text = "删除标签",
            icon = Icons.Outlined.DeleteOutline,
            contentColor = Color(0xFFE5484D),
            onClick = remember(menuExpanded, onDelete, label) {
                object : () -> Unit {
                    override fun invoke() {
                        menuExpanded.value = false
                        onDelete(label)
                    }
                }
            },
        )
    }
}
