/*
 * Adds one row for checking updates: it shows the current version name and forwards clicks to the
 * update callback.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable

internal class SettingsUpdateRow(
    private val context: Context,
    private val onNavigateToAppUpdate: () -> Unit,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        SettingsNavigationRow(
            icon = Icons.Default.SystemUpdate,
            title = "检查更新",
            subtitle = "当前版本 ${context.getVersionName()}",
            onClick = onNavigateToAppUpdate,
        )
    }
}
