/*
 * Passes a fixed login-required message to the error callback.
 */
package com.jason.aismartcount.ui.screen

private fun reportLoginRequired(onError: (String) -> Unit) {
    onError("请先登录")
}
