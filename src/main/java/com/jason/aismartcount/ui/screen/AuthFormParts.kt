/*
 * Gathers the pieces the account screens share: input checks, layout parts, an error-to-snackbar
 * bridge and the SMS code step. The password check applies every rule at once. A password of the
 * right length with digits and letters still fails if it contains the phone number or differs from
 * the confirmation. An empty phone is contained in every string, so with it no password passes.
 * isCoolingDown treats a missing deadline as 0, which is never in the future. CodeEntry reads
 * AuthUiState from the view model but leaves the actual request to the caller's onSend, while it
 * handles the countdown, the resend button and the captcha prompt.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AuthRepository
import com.jason.aismartcount.ui.components.VerificationCodeInput
import com.jason.aismartcount.ui.viewmodel.AuthUiState
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import com.jason.aismartcount.ui.viewmodel.AuthViewModelFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Anchored at both ends: a leading 1 and exactly ten more digits, 11 characters in all. A +86
 * prefix, spaces or a twelfth digit make the match fail.
 */
private val PHONE_PATTERN = Regex("^1\\d{10}$")

/** 11 位、以 1 开头的手机号。 */
internal fun isValidPhone(phone: String) = PHONE_PATTERN.matches(phone)

/** 密码需8-20位，包含数字和字母，不能包含手机号，且两次输入一致。 */
internal fun isAcceptablePassword(phone: String, password: String, confirm: String) =
    password.length in 8..20 && password.any { it.isDigit() } && password.any { it.isLetter() } &&
        !password.contains(phone) && password == confirm

/** True while the last code sent to [phone] is still cooling down, so no new one may be asked for. */
internal fun AuthUiState.isCoolingDown(phone: String) =
    verificationCooldownPhone == phone && (verificationCooldownUntilMillis ?: 0L) > System.currentTimeMillis()

/** The screen's own AuthViewModel, for screens the navigation hands none. */
@Composable
internal fun rememberAuthViewModel(): AuthViewModel {
    val context = LocalContext.current
    // The view model is stored in the current ViewModelStoreOwner. The factory, with its new
    // AuthRepository, is built on every call but used only when that owner has no AuthViewModel
    // yet. The UserManager is remembered per context.
    return viewModel(factory = AuthViewModelFactory(AuthRepository(), remember(context) { UserManager(context) }))
}

/** Page frame of the account screens: a title bar with a back (or close) button, snackbars, a padded column. */
@Composable
internal fun AuthScaffold(
    title: String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    backIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, "返回") },
    content: @Composable ColumnScope.() -> Unit
) {
    // The back button's content is backIcon, so a screen can show a close icon instead while
    // keeping the same onBack action.
    Scaffold(
        topBar = { TopAppBar(title = { Text(title) }, navigationIcon = { IconButton(onClick = onBack, content = backIcon) }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.White
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content
        )
    }
}

/** The wide action button of the account screens. */
@Composable
internal fun AuthButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Full width and a fixed 48 dp height in the accent colour. With enabled false, Material's
    // disabled colours apply and taps are ignored.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF667EEA))
    ) { Text(text, color = Color.White, fontSize = 16.sp) }
}

/**
 * A single-line masked field that writes straight into the caller's MutableState, so the screen
 * reads the password from that same state.
 */
@Composable
internal fun PasswordField(password: MutableState<String>, hint: String) {
    // take(20) also cuts pasted text, so the state never holds more than 20 characters, the upper
    // bound isAcceptablePassword allows.
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it.take(20) },
        placeholder = { Text(hint, color = Color.Gray) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/** Shows each error of the view model once in a snackbar. */
@Composable
internal fun AuthErrorSnackbar(viewModel: AuthViewModel, snackbarHostState: SnackbarHostState) {
    // The snackbar is launched in this composition scope rather than inside the effect. clearError
    // makes the key below change, which cancels the effect's coroutine, and a snackbar shown there
    // would be cut off with it.
    val scope = rememberCoroutineScope()
    val error = viewModel.uiState.collectAsState().value.errorMessage
    // Keyed on the message text. The same text can show twice in a row only because clearError
    // resets it to null in between, which changes the key.
    LaunchedEffect(error) {
        if (error != null) {
            scope.launch { snackbarHostState.showSnackbar(error) }
            // Cleared right after launching, so the message leaves the view model while the
            // snackbar is still up and a later recomposition does not show it again.
            viewModel.clearError()
        }
    }
}

/** A dialog box around the agreement dialog contents. */
@Composable
internal fun AgreeDialog(show: MutableState<Boolean>, content: @Composable ColumnScope.() -> Unit) {
    // The dialog exists only while show is true. A tap outside it or the back key sets show to
    // false through onDismissRequest.
    if (show.value) {
        Dialog(onDismissRequest = { show.value = false }) {
            // The caller's content goes into a plain Column on a white surface with 12 dp corners;
            // no padding is added here.
            Surface(shape = RoundedCornerShape(12.dp), color = Color.White) { Column(content = content) }
        }
    }
}

/**
 * The SMS code step: the six boxes, resending once the 60 s cooldown of this phone has run out, and
 * the captcha the server may ask for. A code is sent on opening unless one is still cooling down.
 */
@Composable
internal fun CodeEntry(
    phone: String,
    viewModel: AuthViewModel,
    onSend: (captchaId: String?, captchaCode: String?) -> Unit,
    onComplete: (String) -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    // The six one-character boxes are held as one list; replacing the whole list is what triggers
    // recomposition.
    val digits = remember { mutableStateOf(List(6) { "" }) }
    // One FocusRequester per box, remembered so the focus targets stay the same across
    // recompositions.
    val focusRequesters = remember { List(6) { FocusRequester() } }
    // A cooldown recorded for another phone, or none at all, gives 0, which allows a resend at
    // once.
    val until = uiState.verificationCooldownUntilMillis.takeIf { uiState.verificationCooldownPhone == phone } ?: 0L
    // A clock kept in state, so secondsLeft is recomputed every time the loop below updates it.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts whenever the deadline changes, as after a new send. It updates now every second and
    // stops once now reaches until, so with until 0 it makes a single pass.
    LaunchedEffect(until) {
        while (true) {
            now = System.currentTimeMillis()
            if (now >= until) break
            delay(1000)
        }
    }
    // Runs once per phone when the step appears. If this phone's code is still cooling down, as
    // when the user returns within the cooldown, no new code is sent.
    LaunchedEffect(phone) { if (!uiState.isCoolingDown(phone)) onSend(null, null) }
    // Each successful send empties the boxes. The flag is consumed first, so the next send sets it
    // to true again and restarts this effect.
    LaunchedEffect(uiState.verificationCodeSent) {
        if (uiState.verificationCodeSent) {
            viewModel.consumeVerificationCodeSent()
            digits.value = List(6) { "" }
        }
    }
    // Rounded up to whole seconds: with 1500 ms left, (1500 + 999) / 1000 = 2. Once now passes
    // until, the value is 0 or negative, which counts as done.
    val secondsLeft = (until - now + 999) / 1000

    Text("验证码已发送至 +86 $phone", color = Color.Gray, fontSize = 14.sp)
    // onCodeComplete joins the current digits again and passes on only a full six-character code,
    // so nothing is sent while a box is still empty.
    VerificationCodeInput(
        codeDigits = digits.value,
        onCodeDigitsChange = { digits.value = it },
        focusRequesters = focusRequesters,
        onCodeComplete = {
            val code = digits.value.joinToString("")
            if (code.length == 6) onComplete(code)
        }
    )
    // Resending waits for the countdown to finish and for any running request. Both sends here
    // pass null captcha values, leaving the captcha to the dialog below.
    TextButton(onClick = { onSend(null, null) }, enabled = secondsLeft <= 0 && !uiState.isLoading) {
        Text(if (secondsLeft > 0) "${secondsLeft}秒后重新获取" else "重新获取验证码")
    }
    // When the state asks for a captcha, the dialog's result is sent through the same onSend, this
    // time with the captcha id and code.
    if (uiState.requiresCaptcha) CaptchaDialog(viewModel) { id, code -> onSend(id, code) }
}
