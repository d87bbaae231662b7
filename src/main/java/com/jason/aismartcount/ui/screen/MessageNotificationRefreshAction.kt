/*
 * Draws a refresh icon button that asks the view model to refresh when tapped. This is the same
 * call the error view's retry makes in MessageNotificationContent. It takes a RowScope so that it
 * can be invoked from a row slot.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.jason.aismartcount.ui.viewmodel.MessageNotificationViewModel

internal class MessageNotificationRefreshAction(
    private val viewModel: MessageNotificationViewModel
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        IconButton(onClick = { viewModel.refresh() }) { Icon(Icons.Outlined.Refresh, contentDescription = "刷新") }
    }
}
