/*
 * Second step of SMS login. It observes AuthViewModel's uiState and forwards CodeEntry's send and
 * completion events to sendVerificationCode and login, both for the given phone. It navigates to
 * the camera once the state reports loginSuccess.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.jason.aismartcount.ui.viewmodel.AuthViewModel

/**
 * 短信验证码登录的第二步：输入收到的 6 位验证码，登录成功后进入相机。
 */
@Composable
fun VerificationCodeScreen(
    phone: String,
    onNavigateCamera: () -> Unit,
    onBack: () -> Unit,
    viewModel: AuthViewModel
) {
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on loginSuccess, the effect reruns only when the flag changes, so navigation fires
    // once per change to true rather than on every recomposition.
    LaunchedEffect(uiState.loginSuccess) { if (uiState.loginSuccess) onNavigateCamera() }
    AuthErrorSnackbar(viewModel, snackbarHostState)

    AuthScaffold("输入验证码", onBack, snackbarHostState) {
        CodeEntry(
            phone = phone,
            viewModel = viewModel,
            onSend = { id, code -> viewModel.sendVerificationCode(phone, id, code) },
            onComplete = { code -> viewModel.login(phone, code) }
        )
    }
}
