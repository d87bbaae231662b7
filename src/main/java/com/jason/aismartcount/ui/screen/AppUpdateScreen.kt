/*
 * Shows an app update screen that first works out whether a user token exists, then asks the view
 * model to check for an update against the given version, and passes the collected UI state to
 * AppUpdateContent for rendering. Login status starts as null while the token lookup runs, so the
 * update check waits until it settles to true. Errors in the state appear as a long snackbar and
 * are then cleared through the view model. While the prompt is showing and the update is
 * mandatory, back presses are swallowed and the dismiss icon is hidden.
 */
package com.jason.aismartcount.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AppUpdateRepository
import com.jason.aismartcount.ui.viewmodel.AppUpdateViewModel
import com.jason.aismartcount.ui.viewmodel.AppUpdateViewModelFactory

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppUpdateScreen(
    currentVersion: String,
    onDismiss: () -> Unit,
    viewModel: AppUpdateViewModel = viewModel(
        factory = AppUpdateViewModelFactory(AppUpdateRepository())
    )
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val userManager = remember(context) { UserManager(context) }
    // Null means the token lookup has not finished yet; the lookup reruns only if userManager
    // changes, and userManager is rebuilt only when context changes.
    val isLoggedIn by produceState<Boolean?>(initialValue = null, userManager) {
        value = userManager.getToken() != null
    }
    val isMandatoryUpdate = uiState.showUpdatePrompt && uiState.updateData?.mandatory == true

    // The empty handler consumes back presses only while a mandatory update is being prompted, so
    // the screen cannot be left by going back.
    BackHandler(enabled = isMandatoryUpdate) {}

    // 自动检查更新
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn == true) {
            viewModel.checkUpdate(currentVersion = currentVersion)
        }
    }

    // 显示错误信息
    LaunchedEffect(uiState.error) {
        uiState.error?.let { message ->
            snackbarHostState.showSnackbar(
                message = message,
                duration = SnackbarDuration.Long
            )
            // showSnackbar suspends until the snackbar is dismissed or times out, so the error is
            // cleared only after the message has been displayed.
            viewModel.clearError()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    if (!isMandatoryUpdate) {
                        // DismissIconContent returns a composable lambda, which is invoked here.
                        DismissIconContent(onDismiss)()
                    }
                }
            )
        }
    ) { paddingValues ->
        AppUpdateContent(
            isLoggedIn = isLoggedIn,
            onDismiss = onDismiss,
            uiState = uiState,
            context = context,
            currentVersion = currentVersion,
            viewModel = viewModel,
            paddingValues = paddingValues
        )
    }
}
