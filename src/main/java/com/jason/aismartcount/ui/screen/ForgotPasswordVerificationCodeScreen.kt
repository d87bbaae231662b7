/*
 * Asks for a verification code for phone. Codes are sent through onSendVerificationCode, which by
 * default is the view model's sendVerificationCode, and entered codes are checked with
 * verifyVerificationCode under flowType. When uiState reports verificationCodeVerified, the flag
 * is consumed and the saved code is passed to onNextStep.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jason.aismartcount.ui.viewmodel.AuthViewModel

/**
 * 注册与找回密码共用的验证码页：校验验证码（scene 为 [flowType]）通过后把验证码交给下一步。
 * 只传手机号与回调时即为找回密码流程，使用本页自己的 AuthViewModel。
 */
@Composable
fun ForgotPasswordVerificationCodeScreen(
    phone: String,
    onNextStep: (String) -> Unit,
    onBackClick: () -> Unit,
    isForgotPassword: Boolean = true,
    isSignupFlow: Boolean = false,
    flowType: String = "forgot_password",
    authViewModel: AuthViewModel = rememberAuthViewModel(),
    onSendVerificationCode: (String, String?, String?) -> Unit = { target, captchaId, captchaCode ->
        authViewModel.sendVerificationCode(target, captchaId, captchaCode)
    }
) {
    val uiState by authViewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val code = remember { mutableStateOf("") }
    LaunchedEffect(uiState.verificationCodeVerified) {
        if (uiState.verificationCodeVerified) {
            // The flag is consumed before navigating so it is already false when this effect next
            // starts against the same view model; otherwise the flow would move forward again at
            // once.
            authViewModel.consumeVerificationCodeVerified()
            onNextStep(code.value)
        }
    }
    AuthErrorSnackbar(authViewModel, snackbarHostState)

    // isSignupFlow takes precedence when both flags are true.
    val title = when {
        isSignupFlow -> "注册"
        isForgotPassword -> "找回密码"
        else -> "验证手机号"
    }
    AuthScaffold(title, onBackClick, snackbarHostState) {
        CodeEntry(
            phone = phone,
            viewModel = authViewModel,
            onSend = { id, captchaCode -> onSendVerificationCode(phone, id, captchaCode) },
            onComplete = { entered ->
                code.value = entered
                authViewModel.verifyVerificationCode(phone, entered, flowType)
            }
        )
    }
}
