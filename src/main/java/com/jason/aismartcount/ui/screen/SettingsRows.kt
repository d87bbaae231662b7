/*
 * Builds the reusable rows of the settings screen. Every row shares one leading icon-and-title
 * block and one size modifier; the switch, navigation and permission rows differ only in their
 * trailing content. A permission row is a navigation row whose value reads granted or not granted.
 * Two Context helpers open the system's app-details page and read the installed version name, and
 * both fall back quietly when the platform call fails.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val RowIconTint = Color(0xFF667EEA)
private val RowTitleColor = Color(0xFF111827)
private val RowValueColor = Color(0xFF6B7280)

/** Icon and title at the start of every settings row. */
@Composable
private fun SettingsRowLeading(icon: ImageVector, title: String, subtitle: String? = null) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = RowIconTint)
    Spacer(modifier = Modifier.width(14.dp))
    Column {
        Text(title, color = RowTitleColor, fontSize = 15.sp)
        subtitle?.let { Text(it, color = RowValueColor, fontSize = 12.sp) }
    }
}

/**
 * This modifier is applied after the click or toggle modifier, so the padding lies inside the
 * touch target and the whole padded row responds. Rows are at least 52dp tall.
 */
private fun Modifier.settingsRow(): Modifier =
    fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 10.dp)

/** A row whose whole width toggles the switch. */
@Composable
fun SettingsSwitchRow(
    icon: ImageVector,
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The toggleable on the row makes the full row the switch's touch target and announces it with
    // the Switch role.
    Row(
        modifier = Modifier
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .settingsRow(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsRowLeading(icon, title)
        // The weighted spacer takes the leftover width, pushing the trailing content to the end
        // edge.
        Spacer(modifier = Modifier.weight(1f))
        // A null onCheckedChange makes the Switch display-only, so each tap is handled once, by
        // the row's toggleable.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = Color(0xFF34C759))
        )
    }
}

/** A tappable row with an optional value on the right and a chevron. */
@Composable
fun SettingsNavigationRow(
    icon: ImageVector,
    title: String,
    value: String? = null,
    subtitle: String? = null,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.clickable(onClick = onClick).settingsRow(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsRowLeading(icon, title, subtitle)
        Spacer(modifier = Modifier.weight(1f))
        // A null value leaves only the chevron at the end of the row.
        value?.let { Text(it, color = RowValueColor, fontSize = 14.sp) }
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Color.Gray.copy(alpha = 0.5f))
    }
}

/** A permission and whether it is granted; the tap leads to the system page. */
@Composable
fun SettingsPermissionRow(
    icon: ImageVector,
    title: String,
    isGranted: Boolean,
    onClick: () -> Unit
) {
    SettingsNavigationRow(icon = icon, title = title, value = if (isGranted) "已授权" else "未授权", onClick = onClick)
}

@Composable
fun SettingsDivider() {
    // The start inset is 16dp row padding + 22dp icon + 14dp gap = 52dp, so the divider begins
    // under the title text rather than under the icon.
    HorizontalDivider(
        modifier = Modifier.padding(start = 52.dp),
        thickness = 0.5.dp,
        color = Color.Gray.copy(alpha = 0.2f)
    )
}

/** Opens the system's detail page of this app, where its permissions are granted. */
fun openAppSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK allows the activity to start from a non-Activity context, such as the
    // application context.
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null)
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If the page cannot be started, for example when no activity handles the action, the failure
    // is swallowed and the caller gets no signal.
    runCatching { context.startActivity(intent) }
}

/** The app's versionName, "1.0" when the package cannot be read. */
fun Context.getVersionName(): String =
    runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "1.0"
