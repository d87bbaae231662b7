/*
 * Shows the camera and photo-library permission status as two rows split by a divider. Both rows
 * open the same app settings screen through openAppSettings, using the stored Context.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.runtime.Composable

/**
 * Both flags are plain Booleans fixed when the class is built, so the rows change only when a new
 * instance is made with fresh values.
 */
internal class SettingsPermissionRows(
    private val cameraPermission: Boolean,
    private val context: Context,
    private val storagePermission: Boolean,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        SettingsPermissionRow(
            icon = Icons.Default.CameraAlt,
            title = "相机权限",
            isGranted = cameraPermission,
            onClick = { openAppSettings(context) },
        )
        SettingsDivider()
        SettingsPermissionRow(
            icon = Icons.Default.PhotoLibrary,
            title = "相册权限",
            isGranted = storagePermission,
            onClick = { openAppSettings(context) },
        )
    }
}
