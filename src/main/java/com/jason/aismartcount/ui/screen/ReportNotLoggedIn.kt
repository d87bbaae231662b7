/*
 * Passes the fixed Chinese not-logged-in message to the error callback.
 */
package com.jason.aismartcount.ui.screen

/** 报告未登录错误。 */
fun reportNotLoggedIn(onError: (String) -> Unit) {
    onError("用户未登录")
}
