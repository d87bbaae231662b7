package com.jason.aismartcount.ui.viewmodel

/**
 * The defaults mean signed out, with nothing loading, sent, verified or cooling down.
 */
data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val verificationCodeSent: Boolean = false,
    val verificationCodeVerified: Boolean = false,
    val isLoggedIn: Boolean = false,
    val requiresCaptcha: Boolean = false,
    val verificationRetryAfterSeconds: Int? = null,
    val verificationCooldownPhone: String? = null,
    val verificationCooldownUntilMillis: Long? = null,
    val resetPasswordSucceeded: Boolean = false
)
