/*
 * Reports a load failure, appending the exception's message to a prefix.
 */
package com.jason.aismartcount.ui.screen

/** 报告加载失败。 */
fun reportLoadFailure(onError: (String) -> Unit, e: Exception) {
    // A null message is rendered as the literal text null.
    onError("加载失败: ${e.message}")
}
