/*
 * Puts a fixed message into the detail error state, replacing any earlier one.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

internal suspend fun showLoginRequiredMessage(detailErrorMessage: MutableState<String?>) {
    detailErrorMessage.value = "\u8bf7\u5148\u767b\u5f55"
}
