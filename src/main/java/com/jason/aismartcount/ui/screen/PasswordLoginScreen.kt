/*
 * Password sign-in form driven by AuthViewModel. The phone and password live in local Compose
 * state and go to the view model on submit. Its uiState enables the button, triggers navigation
 * and opens the captcha dialog. Errors are surfaced through a shared snackbar helper. When the
 * state asks for a captcha, the dialog resubmits the same phone and password with the captcha id
 * and code.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * 密码登录；连续输错后服务端要求图形验证码时弹出验证码框。
 */
@Composable
fun PasswordLoginScreen(
    phone: String,
    onNavigateCamera: () -> Unit,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit,
    onBack: () -> Unit,
    viewModel: AuthViewModel = rememberAuthViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the edited phone across configuration changes. The phone parameter
    // only seeds the first value, so later changes to it are not picked up.
    val phoneState = rememberSaveable { mutableStateOf(phone) }
    // Held with plain remember, so the typed password is not restored after the activity is
    // recreated.
    val password = remember { mutableStateOf("") }
    // Keyed on the flag, so navigation fires when it turns true rather than on every
    // recomposition.
    LaunchedEffect(uiState.loginSuccess) { if (uiState.loginSuccess) onNavigateCamera() }
    AuthErrorSnackbar(viewModel, snackbarHostState)

    AuthScaffold("密码登录", onBack, snackbarHostState) {
        PhoneField(phoneState)
        PasswordField(password, "请输入密码")
        // Disabled while a request is running, which blocks a second submit.
        AuthButton("登录", enabled = !uiState.isLoading) {
            // The phone format is checked locally first; an invalid number only shows a snackbar,
            // and the view model is not called.
            if (isValidPhone(phoneState.value)) viewModel.loginWithPassword(phoneState.value, password.value)
            else scope.launch { showPhoneFormatSnackbar(snackbarHostState) }
        }
        Row(Modifier.fillMaxWidth()) {
            TextButton(onClick = onRegister) { Text("注册账号", color = Color(0xFF667EEA)) }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onForgotPassword) { Text("忘记密码", color = Color.Gray) }
        }
    }
    // The dialog stays composed for as long as requiresCaptcha is true; its submit reads the
    // current phone and password values.
    if (uiState.requiresCaptcha) {
        CaptchaDialog(viewModel) { id, code -> viewModel.loginWithPassword(phoneState.value, password.value, id, code) }
    }
}
