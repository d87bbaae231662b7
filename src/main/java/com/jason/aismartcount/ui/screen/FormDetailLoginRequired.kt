/*
 * Puts the login-required prompt text into the shared detail error state.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

internal fun showFormDetailLoginRequired(
    detailErrorMessage: MutableState<String>
) {
    detailErrorMessage.value = "请先登录"
}
