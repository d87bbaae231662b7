/*
 * Gates entry behind the privacy consent flag stored in AppSettingsManager. The flag is collected
 * from a flow and reads as null until known, and nothing is drawn while it is null. When the flag
 * is true, initialisation runs and then onAgree; when it is false, a dialog that cannot be
 * dismissed is shown. Agreeing only writes the flag, and the flow's new value then takes the same
 * effect path as an earlier consent. Refusing finishes the hosting activity.
 */
package com.jason.aismartcount.ui.screen

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.PrivacyInitializer
import kotlinx.coroutines.launch

/**
 * 首次启动的隐私政策弹窗。同意后保存标记、初始化 SDK 并进入登录入口；已同意过则直接通过。
 */
@Composable
fun PrivacyGateScreen(
    appSettingsManager: AppSettingsManager,
    onAgree: () -> Unit,
    onViewPolicy: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null until the stored choice has been read.
    val agreed: Boolean? by appSettingsManager.privacyAgreed.collectAsState(initial = null)

    // Keyed on agreed, so initialisation and onAgree run once per change to true, not on
    // recomposition; initialisation always runs before onAgree.
    LaunchedEffect(agreed) {
        if (agreed == true) {
            PrivacyInitializer.initAfterPrivacyAgreed(context)
            onAgree()
        }
    }

    // Compared with false, not negated, so the dialog stays hidden while the value is still null.
    if (agreed == false) {
        // onDismissRequest does nothing, so back presses and outside taps leave the dialog open;
        // only the buttons act.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("隐私政策") },
            text = {
                Column {
                    Text("感谢您的信任！在使用前，请您仔细阅读并同意《隐私政策》，了解我们如何收集、使用和保护您的个人信息。")
                    // Viewing the policy does not change the stored flag, so the dialog remains
                    // while agreed is false.
                    TextButton(onClick = onViewPolicy) { Text("查看《隐私政策》", color = Color(0xFF667EEA)) }
                }
            },
            confirmButton = {
                TextButton(onClick = { scope.launch { appSettingsManager.setPrivacyAgreed(true) } }) { Text("同意") }
            },
            dismissButton = {
                TextButton(onClick = { (context as? Activity)?.finish() }) { Text("不同意", color = Color.Gray) }
            }
        )
    }
}
