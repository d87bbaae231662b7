/*
 * Reports failure to the callback, appending the exception's message text.
 */
package com.jason.aismartcount.ui.screen

internal fun saveImageFailure(onResult: (Boolean, String?) -> Unit, e: Exception) {
    onResult(false, "保存失败: ${e.message}")
}
