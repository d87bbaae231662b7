/*
 * Shows a short snackbar stating the password rules and suspends until the snackbar is dismissed
 * or times out.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showPasswordRuleHint(
    snackbarHostState: SnackbarHostState
) {
    snackbarHostState.showSnackbar(
        message = "密码需8-20位，包含数字和字母，不能包含手机号，且两次输入一致",
        duration = SnackbarDuration.Short
    )
}
