package com.jason.aismartcount.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AppUpdateRepository
import com.jason.aismartcount.ui.screen.getVersionName
import com.jason.aismartcount.ui.screen.openDownloadUrl
import com.jason.aismartcount.ui.viewmodel.AppUpdateViewModel
import com.jason.aismartcount.ui.viewmodel.AppUpdateViewModelFactory

/**
 * 全局更新提示：登录后每次会话检查一次更新，有新版本时弹窗。立即更新打开下载地址；强制更新不能关闭，
 * 也拦住返回键。Self-contained, so the app's root content only has to place it.
 * Its button labels are [AppUpdateButtonLabels].
 */
@Composable
fun AppUpdateCheckHost() {
    val viewModel: AppUpdateViewModel = viewModel(factory = AppUpdateViewModelFactory(AppUpdateRepository()))
    val context = LocalContext.current
    val userManager = remember(context) { UserManager(context) }
    val isLoggedIn by userManager.isLoggedIn.collectAsState(initial = false)
    val uiState by viewModel.uiState.collectAsState()

    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) viewModel.checkUpdate(context.getVersionName())
    }

    val data = uiState.updateData
    if (!uiState.showUpdatePrompt || data == null) return
    AlertDialog(
        onDismissRequest = { viewModel.dismissUpdatePrompt() },
        title = { Text("发现新版本 ${data.latestVersion}") },
        text = { Text(data.message) },
        confirmButton = {
            TextButton(
                onClick = { openDownloadUrl(context, data.downloadUrl) },
                content = AppUpdateButtonLabels.updateNowLabel
            )
        },
        dismissButton = {
            if (!data.mandatory) {
                TextButton(
                    onClick = { viewModel.dismissUpdatePrompt() },
                    content = AppUpdateButtonLabels.updateLaterLabel
                )
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !data.mandatory,
            dismissOnClickOutside = !data.mandatory
        ),
        containerColor = Color.White
    )
}
