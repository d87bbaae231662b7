/*
 * Renders the body of the app update page from an AppUpdateUiState and a login flag. At the top
 * are an icon and the current version, then at most one of: a login hint, a spinner, the new
 * release with its buttons, or an up-to-date note. Update now opens the download address through
 * openDownloadUrl. Update later appears only for releases that are not mandatory; it tells the
 * view model to drop the prompt and then calls onDismiss. The check-again button asks the view
 * model for a forced check of the current version.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.ui.components.AppUpdateButtonLabels
import com.jason.aismartcount.ui.viewmodel.AppUpdateUiState
import com.jason.aismartcount.ui.viewmodel.AppUpdateViewModel

/**
 * 版本更新页的内容：当前版本、检查中、新版本及其说明（立即更新 / 稍后更新）或已是最新版本。
 * The check runs only for a logged-in user; 检查更新 checks again on demand.
 */
@Composable
fun AppUpdateContent(
    isLoggedIn: Boolean?,
    onDismiss: () -> Unit,
    uiState: AppUpdateUiState,
    context: Context,
    currentVersion: String,
    viewModel: AppUpdateViewModel,
    paddingValues: PaddingValues
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Icon(Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(64.dp), tint = Color(0xFF667EEA))
        Text("当前版本 $currentVersion", fontSize = 16.sp)
        // Copied into a local so the null check in the branches below smart-casts it, which a
        // property of another class would not allow.
        val data = uiState.updateData
        // Branches are tried in order. A user known to be logged out sees only the hint, even when
        // update data exists. A null login flag falls through to the later checks. With no data
        // and no check running, no branch matches and nothing is shown here.
        when {
            isLoggedIn == false -> Text("登录后可检查更新", color = Color.Gray)
            uiState.isChecking -> CircularProgressIndicator()
            // The release is offered only while showUpdatePrompt is true. Data that remains after
            // the prompt is dismissed falls to the up-to-date branch below.
            data != null && uiState.showUpdatePrompt -> {
                Text("发现新版本 ${data.latestVersion}", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                if (data.message.isNotBlank()) Text(data.message, color = Color.Gray)
                Button(
                    onClick = { openDownloadUrl(context, data.downloadUrl) },
                    content = AppUpdateButtonLabels.updateNowLabel
                )
                // A mandatory release leaves only the update button, so this page offers no way to
                // dismiss its prompt.
                if (!data.mandatory) {
                    // The view model is told first, so the prompt is already cleared when
                    // onDismiss hands control back.
                    TextButton(
                        onClick = {
                            viewModel.dismissUpdatePrompt()
                            onDismiss()
                        },
                        content = AppUpdateButtonLabels.updateLaterLabel
                    )
                }
            }
            data != null -> Text("已是最新版本", color = Color.Gray)
        }
        // Needs a confirmed login (null counts as no). The button is hidden while a check runs or
        // a release is offered, so it never starts a second check over a running one or shows next
        // to the prompt.
        if (isLoggedIn == true && !uiState.isChecking && !uiState.showUpdatePrompt) {
            // Passes currentVersion with force set to true; in this file, this button is the only
            // caller of checkUpdate.
            TextButton(onClick = { viewModel.checkUpdate(currentVersion, force = true) }) { Text("检查更新") }
        }
    }
}

/** Opens the release's download address in the browser. */
internal fun openDownloadUrl(context: Context, url: String) {
    // Any exception from startActivity, such as ActivityNotFoundException when no app can open the
    // address, is caught and dropped, and the tap then does nothing.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is not an Activity, for
        // example an application context.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
