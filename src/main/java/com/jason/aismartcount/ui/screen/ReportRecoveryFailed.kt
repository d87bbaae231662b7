/*
 * Sends a fixed recovery-failure message, with no detail, to the error callback.
 */
package com.jason.aismartcount.ui.screen

internal fun reportRecoveryFailed(onError: (String) -> Unit) {
    onError("历史详情恢复失败")
}
