/*
 * Collects a phone number for password recovery and passes it to onNext only when isValidPhone
 * accepts it; otherwise a format snackbar is shown. The number is kept in rememberSaveable, so it
 * survives configuration changes.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.launch

/**
 * 找回密码第一步：输入手机号，验证码在下一页发送。
 */
@Composable
fun ForgotPasswordPhoneScreen(onNext: (String) -> Unit, onBackClick: () -> Unit) {
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val phone = rememberSaveable { mutableStateOf("") }

    AuthScaffold("找回密码", onBackClick, snackbarHostState) {
        PhoneField(phone)
        // The button is always enabled, so an invalid number produces a message instead of a
        // button that does nothing.
        AuthButton("下一步", enabled = true) {
            if (isValidPhone(phone.value)) onNext(phone.value)
            else scope.launch { showPhoneFormatSnackbar(snackbarHostState) }
        }
    }
}
