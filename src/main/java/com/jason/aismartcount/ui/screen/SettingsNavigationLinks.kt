/*
 * Renders four settings rows, separated by dividers, inside the caller's Column. The first three
 * rows (privacy policy, user agreement, about us) pass their clicks to navigation callbacks from
 * the caller. The account-deactivation row only raises a shared flag.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The dialog flag is a MutableState owned by whoever created this class. This class only ever sets
 * it to true, so setting it back to false is up to that owner.
 */
internal class SettingsNavigationLinks(
    private val onNavigateToPrivacyPolicy: () -> Unit,
    private val onNavigateToUserAgreement: () -> Unit,
    private val onNavigateToAboutUs: () -> Unit,
    private val showDeactivateDialogState: MutableState<Boolean>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        SettingsNavigationRow(
            icon = Icons.Default.Security,
            title = "隐私政策",
            onClick = onNavigateToPrivacyPolicy,
        )
        SettingsDivider()
        SettingsNavigationRow(
            icon = Icons.Default.Description,
            title = "用户协议",
            onClick = onNavigateToUserAgreement,
        )
        SettingsDivider()
        SettingsNavigationRow(
            icon = Icons.Default.Info,
            title = "关于我们",
            onClick = onNavigateToAboutUs,
        )
        SettingsDivider()
        SettingsNavigationRow(
            icon = Icons.Default.PersonRemove,
            title = "注销账号",
            onClick = { showDeactivateDialogState.value = true },
        )
    }
}
