/*
 * Collects the new password twice and, when isAcceptablePassword accepts the phone and both
 * entries, calls resetPassword with the phone and the code from earlier steps. Success arrives as
 * uiState.passwordResetSuccess, which triggers onComplete, and view model errors reach the
 * snackbar through AuthErrorSnackbar.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * 找回密码最后一步：设置新密码，成功后回到密码登录。
 */
@Composable
fun ForgotPasswordSetPasswordScreen(
    phone: String,
    code: String,
    onComplete: () -> Unit,
    onBackClick: () -> Unit,
    viewModel: AuthViewModel = rememberAuthViewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // These use plain remember, unlike the phone step, so typed passwords are lost on a
    // configuration change.
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Keyed on the flag, onComplete runs once when the flag becomes true.
    LaunchedEffect(uiState.passwordResetSuccess) { if (uiState.passwordResetSuccess) onComplete() }
    AuthErrorSnackbar(viewModel, snackbarHostState)

    AuthScaffold("设置新密码", onBackClick, snackbarHostState) {
        PasswordField(password, "请设置新密码（8-20位数字和字母）")
        PasswordField(confirm, "请再次输入新密码")
        // The button is disabled while uiState is loading, so a second reset cannot be started
        // from here during a request.
        AuthButton("完成", enabled = !uiState.isLoading) {
            if (isAcceptablePassword(phone, password.value, confirm.value)) viewModel.resetPassword(phone, code, password.value)
            else scope.launch { showPasswordRuleHint(snackbarHostState) }
        }
    }
}
