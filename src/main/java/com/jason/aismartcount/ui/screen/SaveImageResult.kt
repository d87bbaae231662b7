/*
 * Maps a save outcome to the callback: no message on success.
 */
package com.jason.aismartcount.ui.screen

internal fun saveImageResult(success: Boolean, onResult: (Boolean, String?) -> Unit) {
    if (success) {
        onResult(true, null)
    } else {
        onResult(false, "保存失败，请检查权限设置")
    }
}
