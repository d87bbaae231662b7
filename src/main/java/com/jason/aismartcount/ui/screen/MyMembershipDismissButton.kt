/*
 * Close icon button for the membership screen; a tap invokes the supplied callback, and the icon
 * carries a description for accessibility.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** @param onDismiss 关闭按钮回调 */
@Composable
fun MyMembershipDismissButton(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) {
        Icon(Icons.Default.Close, contentDescription = "关闭")
    }
}
