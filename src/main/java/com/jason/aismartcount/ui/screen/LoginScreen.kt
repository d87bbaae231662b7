/*
 * Shows the SMS login screen, along with helper composables for the phone field, the agreement
 * row, the captcha dialog and plain labels. The login button checks conditions in order. First the
 * phone format, then agreement (opening the agreement dialog and leaving a send pending), then
 * whether a code for this phone is still cooling down; only after that does it ask the view model
 * to send a code. Effects watch view-model state: a sent code navigates to the code page, and a
 * logged-in user or a successful login navigates to the camera. When the view model asks for a
 * captcha, a dialog collects it and the send is retried with the captcha id and text.
 */
package com.jason.aismartcount.ui.screen

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * 短信验证码登录：输入手机号、同意协议后发送验证码并进入验证码页；也可切换密码登录、注册，或关闭以游客身份进入相机。
 */
@Composable
fun LoginScreen(
    onNavigateToCamera: () -> Unit,
    onNavigateToRegister: () -> Unit,
    onNavigateToPasswordLogin: () -> Unit,
    onNavigateToVerificationCode: (String) -> Unit,
    onNavigateToUserAgreement: () -> Unit,
    onNavigateToPrivacyPolicy: () -> Unit,
    onLoginSuccessNavigateToCamera: () -> Unit,
    authViewModel: AuthViewModel
) {
    val context = LocalContext.current
    // A new UserManager is created only when the context changes.
    val userManager = remember(context) { UserManager(context) }
    val uiState = authViewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // phone, agreedToTerms and pendingSendAfterAgree use rememberSaveable and survive recreation.
    // showAgreeDialog uses plain remember, so after recreation the dialog is closed while a
    // pending send can remain.
    val phone = rememberSaveable { mutableStateOf("") }
    val agreedToTerms = rememberSaveable { mutableStateOf(false) }
    val pendingSendAfterAgree = rememberSaveable { mutableStateOf(false) }
    val showAgreeDialog = remember { mutableStateOf(false) }
    // Starts as false and is keyed on userManager, so a new manager restarts collection of its
    // isLoggedIn flow.
    val isLoggedIn by produceState(false, userManager) { userManager.isLoggedIn.collect(LoggedInCollector(this)) }

    // Reruns whenever either key changes. If the user was already logged in, navigation happens
    // once the flow reports true.
    LaunchedEffect(isLoggedIn, uiState.value.loginSuccess) {
        if (isLoggedIn || uiState.value.loginSuccess) onLoginSuccessNavigateToCamera()
    }
    // Reruns only when verificationCodeSent changes value. The view model is told the event was
    // consumed before the screen navigates with the current phone.
    LaunchedEffect(uiState.value.verificationCodeSent) {
        if (uiState.value.verificationCodeSent) {
            authViewModel.consumeVerificationCodeSent()
            onNavigateToVerificationCode(phone.value)
        }
    }
    AuthErrorSnackbar(authViewModel, snackbarHostState)

    AuthScaffold("手机号登录", onNavigateToCamera, snackbarHostState, LoginScreenStaticContent.closeIcon) {
        PhoneField(phone)
        Button(
            onClick = {
                when {
                    // An invalid phone only shows a snackbar; nothing is sent and no dialog opens.
                    !isValidPhone(phone.value) -> scope.launch { showPhoneFormatSnackbar(snackbarHostState) }
                    !agreedToTerms.value -> {
                        // The send is left pending so that agreeing in the dialog sends the code
                        // without a second tap.
                        pendingSendAfterAgree.value = true
                        showAgreeDialog.value = true
                        scope.launch { showAgreementSnackbar(snackbarHostState) }
                    }
                    // The last code is still valid and may not be sent again yet.
                    uiState.value.isCoolingDown(phone.value) -> onNavigateToVerificationCode(phone.value)
                    else -> authViewModel.sendVerificationCode(phone.value)
                }
            },
            enabled = !uiState.value.isLoading,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF667EEA))
        ) { LoginButtonLabel(uiState) }
        // Ticking the checkbox sets agreedToTerms without leaving a send pending, so the code
        // still needs a press of the login button.
        AgreementRow(agreedToTerms, onNavigateToUserAgreement, onNavigateToPrivacyPolicy)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onNavigateToPasswordLogin, content = LoginScreenStaticContent.passwordLoginLabel)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onNavigateToRegister, content = LoginScreenStaticContent.registerLabel)
        }
    }
    AgreeDialog(showAgreeDialog) {
        // Constructed anew on every composition, so isValidPhone is recomputed from the current
        // field.
        LoginAgreeDialogContent(
            showAgreeDialog, pendingSendAfterAgree, onNavigateToUserAgreement, onNavigateToPrivacyPolicy,
            isValidPhone(phone.value), authViewModel, agreedToTerms, phone
        )(this)
    }
    if (uiState.value.requiresCaptcha) {
        // The retry uses the phone that is in the field at submit time, together with the captcha
        // id held by the view model.
        CaptchaDialog(authViewModel) { id, code -> authViewModel.sendVerificationCode(phone.value, id, code) }
    }
}

/** Phone number field: digits only, at most 11, with a clear button. */
@Composable
internal fun PhoneField(phone: MutableState<String>) {
    // Input is filtered to digits and cut to 11 characters: pasting 138-0013 8000 9 gives
    // 13800138000, dropping the twelfth digit. The clear button appears only while the field is
    // not empty.
    OutlinedTextField(
        value = phone.value,
        onValueChange = { value -> phone.value = value.filter { it.isDigit() }.take(11) },
        placeholder = LoginScreenStaticContent.phonePlaceholder,
        leadingIcon = LoginScreenStaticContent.countryCodePrefix,
        trailingIcon = if (phone.value.isEmpty()) null else {
            { IconButton(onClick = { phone.value = "" }, content = LoginScreenStaticContent.clearPhoneIcon) }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/** "我已阅读并同意" with the two agreement links. */
@Composable
internal fun AgreementRow(
    agreedToTerms: MutableState<Boolean>,
    onNavigateToUserAgreement: () -> Unit,
    onNavigateToPrivacyPolicy: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = agreedToTerms.value, onCheckedChange = { agreedToTerms.value = it })
        Text("我已阅读并同意", color = Color.Gray, fontSize = 12.sp)
        TextButton(onClick = onNavigateToUserAgreement, content = LoginScreenStaticContent.userAgreementLabel)
        TextButton(onClick = onNavigateToPrivacyPolicy, content = LoginScreenStaticContent.privacyPolicyLabel)
    }
}

/** The server asked for a picture captcha: the image (tap for a new one) and its text. */
@Composable
internal fun CaptchaDialog(viewModel: AuthViewModel, onSubmit: (captchaId: String?, captchaCode: String) -> Unit) {
    val image by viewModel.captchaImage.collectAsState()
    // Decoded once for each new image. If the bytes do not decode, bitmap is null and no image is
    // shown.
    val bitmap = remember(image) { image?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    // Keyed on image, so the typed text is reset whenever a new captcha image arrives.
    val code = remember(image) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { viewModel.clearRequiresCaptcha() },
        title = LoginScreenStaticContent.captchaDialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (bitmap != null) {
                    // Tapping the image asks the view model for a new captcha.
                    Image(bitmap, "图形验证码", Modifier.size(width = 120.dp, height = 44.dp).clickable { viewModel.getCaptcha() })
                }
                // Input is trimmed and capped at 6 characters, so " ab12cd34 " becomes ab12cd.
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it.trim().take(6) },
                    placeholder = { Text("请输入图中字符", color = Color.Gray) },
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(viewModel.currentCaptchaId, code.value) }, content = LoginScreenStaticContent.captchaConfirmLabel)
        },
        dismissButton = {
            TextButton(onClick = { viewModel.clearRequiresCaptcha() }, content = LoginScreenStaticContent.captchaCancelLabel)
        }
    )
}

/**
 * The label composables from here on are plain Text with fixed strings and colors, and they take
 * no parameters.
 */
@Composable
fun PhonePlaceholder() {
    Text("请输入手机号", color = Color.Gray)
}

@Composable
fun PhoneCountryCode() {
    Text("+86", color = Color.Black, fontSize = 16.sp)
}

@Composable
fun RegisterLinkLabel() {
    Text("注册账号", color = Color(0xFF667EEA), fontSize = 14.sp)
}

@Composable
fun CaptchaDialogTitle() {
    Text("请输入图形验证码")
}

@Composable
fun CaptchaConfirmLabel() {
    Text("确定", color = Color(0xFF667EEA))
}

@Composable
fun CaptchaCancelLabel() {
    Text("取消", color = Color.Gray)
}
