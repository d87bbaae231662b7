/*
 * Completes registration: the user enters the password twice, and the view model's register is
 * called with the phone and verification code carried over from earlier steps. Success is detected
 * through the shared loginSuccess flag, which triggers onSuccess. A rejected password only shows
 * the rule hint snackbar, and no request is sent.
 */
package com.jason.aismartcount.ui.screen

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
import androidx.compose.ui.graphics.Color
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * 注册最后一步：设置密码并完成注册，成功后即为登录状态。
 */
@Composable
fun RegisterSetPasswordScreen(
    phone: String,
    code: String,
    onSuccess: () -> Unit,
    onBackClick: () -> Unit,
    onNavigateToPasswordLogin: () -> Unit,
    authViewModel: AuthViewModel
) {
    val uiState by authViewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Both password fields use plain remember, so they are not written to saved instance state and
    // come back empty after recreation.
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    LaunchedEffect(uiState.loginSuccess) { if (uiState.loginSuccess) onSuccess() }
    AuthErrorSnackbar(authViewModel, snackbarHostState)

    AuthScaffold("设置密码", onBackClick, snackbarHostState) {
        PasswordField(password, "请设置密码（8-20位数字和字母）")
        PasswordField(confirm, "请再次输入密码")
        // The button is disabled while a request is loading, which keeps register from being
        // called again during a pending request.
        AuthButton("完成注册", enabled = !uiState.isLoading) {
            if (isAcceptablePassword(phone, password.value, confirm.value)) authViewModel.register(phone, code, password.value)
            else scope.launch { showPasswordRuleHint(snackbarHostState) }
        }
        TextButton(onClick = onNavigateToPasswordLogin) { Text("已有账号？密码登录", color = Color(0xFF667EEA)) }
    }
}
