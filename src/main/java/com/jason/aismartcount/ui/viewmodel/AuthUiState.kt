/*
 * Immutable authentication screen state: loading and error, verification-code progress, login and
 * password-reset results, captcha need, retry seconds and a per-phone resend cooldown.
 */
package com.jason.aismartcount.ui.viewmodel

data class AuthUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val verificationCodeSent: Boolean = false,
    val verificationCodeVerified: Boolean = false,
    val loginSuccess: Boolean = false,
    val requiresCaptcha: Boolean = false,
    val retryAfterSeconds: Int? = null,
    val verificationCooldownPhone: String? = null,
    val verificationCooldownUntilMillis: Long? = null,
    val passwordResetSuccess: Boolean = false
)
