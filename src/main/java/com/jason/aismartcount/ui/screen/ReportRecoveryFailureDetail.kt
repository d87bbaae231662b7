/*
 * Reports a history recovery failure, adding the exception's message when it has one.
 */
package com.jason.aismartcount.ui.screen

internal fun reportRecoveryFailureDetail(
    recoveryResult: Result<*>,
    onError: (String) -> Unit
) {
    val detailMessage = recoveryResult.exceptionOrNull()?.message.orEmpty()
    // A successful result, a null message or a blank message all fall back to the bare prefix.
    val failureMessage = if (detailMessage.isNotBlank()) {
        "历史详情恢复失败: $detailMessage"
    } else {
        "历史详情恢复失败"
    }
    onError(failureMessage)
}
