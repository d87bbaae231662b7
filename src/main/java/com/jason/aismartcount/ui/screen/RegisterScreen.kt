/*
 * Runs the first step of registration: the user enters a phone number, accepts the agreements, and
 * a verification code is then requested through the shared AuthViewModel. Navigation follows the
 * view model's state rather than the button handler: a sent code opens the code screen, and a
 * finished login ends registration. Clicking before agreeing opens an agreement dialog and sets a
 * pending-send flag that is passed to that dialog. Whenever the view model asks for a captcha, a
 * captcha dialog appears and resends the request with its id and code.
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
import androidx.compose.runtime.saveable.rememberSaveable
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * 注册第一步：输入手机号并同意协议，确认号码未注册后发送验证码。
 */
@Composable
fun RegisterScreen(
    onRegisterSuccess: () -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateToVerificationCode: (String) -> Unit,
    onNavigateToUserAgreement: () -> Unit,
    onNavigateToPrivacyPolicy: () -> Unit,
    viewModel: AuthViewModel
) {
    val uiState by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Phone and agreement flags use rememberSaveable, so they survive configuration changes and
    // process recreation. The dialog-visibility flag below uses plain remember and starts hidden
    // again.
    val phone = rememberSaveable { mutableStateOf("") }
    val agreedToTerms = rememberSaveable { mutableStateOf(false) }
    val pendingSendAfterAgree = rememberSaveable { mutableStateOf(false) }
    val showAgreeDialog = remember { mutableStateOf(false) }
    LaunchedEffect(uiState.loginSuccess) { if (uiState.loginSuccess) onRegisterSuccess() }
    // The sent flag is consumed before navigating, so returning to this screen does not replay the
    // navigation from the same state.
    LaunchedEffect(uiState.verificationCodeSent) {
        if (uiState.verificationCodeSent) {
            viewModel.consumeVerificationCodeSent()
            onNavigateToVerificationCode(phone.value)
        }
    }
    AuthErrorSnackbar(viewModel, snackbarHostState)

    AuthScaffold("注册", onNavigateBack, snackbarHostState) {
        PhoneField(phone)
        AuthButton("获取验证码", enabled = !uiState.isLoading) {
            // The checks run in order: phone format first, then agreement, then a running cooldown
            // for this number. During a cooldown the user goes straight to the code screen instead
            // of requesting another code.
            when {
                !isValidPhone(phone.value) -> scope.launch { showPhoneFormatSnackbar(snackbarHostState) }
                !agreedToTerms.value -> {
                    pendingSendAfterAgree.value = true
                    showAgreeDialog.value = true
                    scope.launch { showAgreementSnackbar(snackbarHostState) }
                }
                uiState.isCoolingDown(phone.value) -> onNavigateToVerificationCode(phone.value)
                else -> viewModel.sendRegisterVerificationCode(phone.value)
            }
        }
        AgreementRow(agreedToTerms, onNavigateToUserAgreement, onNavigateToPrivacyPolicy)
    }
    AgreeDialog(showAgreeDialog) {
        with(
            AgreementSection(
                viewModel, phone, isValidPhone(phone.value), agreedToTerms, showAgreeDialog,
                onNavigateToUserAgreement, onNavigateToPrivacyPolicy, pendingSendAfterAgree
            )
        ) { Content() }
    }
    if (uiState.requiresCaptcha) {
        CaptchaDialog(viewModel) { id, code -> viewModel.sendRegisterVerificationCode(phone.value, id, code) }
    }
}
