/*
 * Drives the settings screen. Local settings are loaded once from AppSettingsManager into Compose
 * state. They are edited through dialogs that update the state immediately and persist the change
 * in a coroutine. The cache size is read and cleared on the IO dispatcher. Account actions go
 * through UserManager and the AuthViewModel, and both logout and deactivation end by calling
 * onLogin. Each dialog has its own boolean flag, set by a row or button and reset by the dialog's
 * dismiss path. Dialogs are composed after the Scaffold, so they appear above it.
 */
package com.jason.aismartcount.ui.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.CacheManager
import com.jason.aismartcount.data.manager.ImageQuality
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AuthRepository
import com.jason.aismartcount.ui.components.LogoutButtonColumnContent
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import com.jason.aismartcount.ui.viewmodel.AuthViewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置页：开关与选项（保存在 DataStore）、权限、缓存、材料更新、检查更新、协议链接、退出登录与注销账号。
 * [onLogin] is called once the session has ended here, by logout or by deactivation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onAbout: () -> Unit,
    onAppUpdate: () -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    authViewModel: AuthViewModel = viewModel(
        factory = AuthViewModelFactory(AuthRepository(), UserManager(LocalContext.current))
    )
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The managers are keyed on context: a new context creates new instances, while recompositions
    // reuse the existing ones.
    val appSettingsManager = remember(context) { AppSettingsManager(context) }
    val cacheManager = remember(context) { CacheManager(context) }
    val userManager = remember(context) { UserManager(context) }
    // An initial value of false keeps the logout button hidden until the stored login state
    // arrives.
    val isLoggedIn by userManager.isLoggedIn.collectAsState(initial = false)

    // These defaults are shown until the LaunchedEffect below replaces them with the stored
    // values, so the first frames may display the defaults.
    val cameraSound = remember { mutableStateOf(true) }
    val exampleImageEnabled = remember { mutableStateOf(true) }
    val imageQuality = remember { mutableStateOf(ImageQuality.MEDIUM) }
    val regionPreselectionMode = remember { mutableStateOf(RegionPreselectionMode.SHOW_AND_COUNT) }
    val cacheSize = remember { mutableStateOf(0.0) }
    val showImageQualityDialog = remember { mutableStateOf(false) }
    val showRegionPreselectionDialog = remember { mutableStateOf(false) }
    val showClearCacheDialog = remember { mutableStateOf(false) }
    val showDeactivateDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }

    // Runs once per AppSettingsManager instance. The values are read once and not observed, so
    // changes made elsewhere while this screen is open do not appear. The cache size is computed
    // on IO so the main thread is not blocked.
    LaunchedEffect(appSettingsManager) {
        cameraSound.value = appSettingsManager.getCameraSound()
        exampleImageEnabled.value = appSettingsManager.getExampleImageEnabled()
        imageQuality.value = appSettingsManager.getImageQuality()
        regionPreselectionMode.value = appSettingsManager.getRegionPreselectionMode()
        cacheSize.value = withContext(Dispatchers.IO) { cacheManager.getCacheSize() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置", fontSize = 16.sp, fontWeight = FontWeight.Medium) },
                navigationIcon = { DismissIconContent(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color(0xFFF5F5F5)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SettingsGroup {
                // The dialog flags passed in here are the same ones the dialogs at the end of this
                // function react to.
                SettingsGroupContent(
                    scope, appSettingsManager, cameraSound, exampleImageEnabled, imageQuality,
                    showImageQualityDialog, regionPreselectionMode, showRegionPreselectionDialog,
                    cacheSize, showClearCacheDialog, context, snackbarHostState
                )
            }
            SettingsGroup {
                // Permission status is checked during composition rather than observed. A grant
                // made in system settings therefore shows only after the next recomposition.
                with(SettingsPermissionRows(isGranted(context, Manifest.permission.CAMERA), context, isGranted(context, storagePermission()))) {
                    invoke()
                }
            }
            SettingsGroup { with(SettingsUpdateRow(context, onAppUpdate)) { invoke() } }
            SettingsGroup {
                with(SettingsNavigationLinks(onPrivacyPolicy, onUserAgreement, onAbout, showDeactivateDialog)) { invoke() }
            }
            // Logout is offered only while the stored session reports a logged-in user.
            if (isLoggedIn) {
                Spacer(modifier = Modifier.height(8.dp))
                Button(
                    onClick = { showLogoutDialog.value = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Red)
                ) { Text("退出登录", fontSize = 15.sp) }
            }
        }
    }

    if (showImageQualityDialog.value) {
        // Selecting an option updates the state first, so the UI reflects it immediately, and then
        // persists it in scope. The dialog closes itself after onSelect.
        SettingsChoiceDialog("导出图片质量", ImageQuality.entries, imageQuality.value, { it.displayName },
            onSelect = { quality ->
                imageQuality.value = quality
                scope.launch { appSettingsManager.setImageQuality(quality) }
            },
            onDismiss = { showImageQualityDialog.value = false })
    }
    if (showRegionPreselectionDialog.value) {
        SettingsChoiceDialog("识别框预选", RegionPreselectionMode.entries, regionPreselectionMode.value, { it.displayName },
            onSelect = { mode ->
                regionPreselectionMode.value = mode
                scope.launch { appSettingsManager.setRegionPreselectionMode(mode) }
            },
            onDismiss = { showRegionPreselectionDialog.value = false })
    }
    if (showClearCacheDialog.value) {
        SettingsConfirmDialog("清空缓存", "确定要清空缓存吗？", "清空",
            onConfirm = {
                scope.launch {
                    // Clearing and re-measuring share one IO block, so the displayed size is
                    // whatever remains after clearing, not an assumed zero.
                    cacheSize.value = withContext(Dispatchers.IO) {
                        cacheManager.clearCache()
                        cacheManager.getCacheSize()
                    }
                }
            },
            onDismiss = { showClearCacheDialog.value = false })
    }
    // The confirm dialog hides itself before onConfirm runs, so the deactivation coroutine starts
    // with the dialog already closed.
    if (showDeactivateDialog.value) {
        SettingsConfirmDialog("注销账号", "注销后账号将被删除且无法再登录，确定要注销吗？", "注销",
            onConfirm = {
                scope.launch {
                    authViewModel.deactivateAccount()
                    // The VM reports the end only as isLoading going back to false, or an error.
                    var state = authViewModel.uiState.first { it.isLoading || it.errorMessage != null }
                    // If the first matching state is loading, this waits for loading to end; in
                    // every case, the final state's error decides the outcome. For example, idle →
                    // loading → idle with no error calls onLogin, while a state that already
                    // carries an error skips the wait and shows that error.
                    if (state.isLoading) state = authViewModel.uiState.first { !it.isLoading }
                    val error = state.errorMessage
                    if (error == null) {
                        onLogin()
                    } else {
                        // clearError runs before the suspending showSnackbar, so the error leaves
                        // the view-model state immediately rather than when the snackbar closes.
                        authViewModel.clearError()
                        snackbarHostState.showSnackbar(error)
                    }
                }
            },
            onDismiss = { showDeactivateDialog.value = false })
    }
    if (showLogoutDialog.value) {
        Dialog(onDismissRequest = { showLogoutDialog.value = false }) {
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                // LogoutButtonColumnContent returns content that is invoked here with the Card's
                // ColumnScope as its receiver.
                LogoutButtonColumnContent(
                    onLogout = {
                        scope.launch {
                            // The session is cleared first; only after that finishes does onLogin
                            // run on the main dispatcher.
                            clearUserAuthSession(userManager)
                            withContext(Dispatchers.Main) { onLogin() }
                        }
                    },
                    showDialog = showLogoutDialog
                )(this)
            }
        }
    }
}

/**
 * From Android 13 (TIRAMISU), image reads need READ_MEDIA_IMAGES; earlier versions use
 * READ_EXTERNAL_STORAGE.
 */
private fun storagePermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
    else Manifest.permission.READ_EXTERNAL_STORAGE

private fun isGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

@Composable
private fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    // Clipping before the background rounds the white fill itself; applied the other way round,
    // the corners would stay square.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White),
        content = content
    )
}

@Composable
private fun SettingsConfirmDialog(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The confirm button calls onDismiss before onConfirm, so the dialog is closed before the
    // action starts.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onConfirm()
            }) { with(ConfirmButtonText(confirmText)) { invoke() } }
        },
        dismissButton = { TextButton(onClick = onDismiss) { with(DismissButtonText("取消")) { invoke() } } },
        containerColor = Color.White
    )
}

@Composable
private fun <T> SettingsChoiceDialog(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Options are shown in list order; for enum entries, that is declaration order.
                options.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected = option == selected, role = Role.RadioButton) {
                                // Tapping a row reports the option and closes the dialog, so there
                                // is no separate OK, and the only button cancels.
                                onSelect(option)
                                onDismiss()
                            }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The radio button has no click handler of its own. The row's selectable
                        // owns both the click and the selected semantics, so the choice is
                        // announced once.
                        RadioButton(selected = option == selected, onClick = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(label(option))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { with(DismissButtonText("取消")) { invoke() } } },
        containerColor = Color.White
    )
}
