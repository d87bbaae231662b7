/*
 * Sends a fixed image-load failure message to the error callback.
 */
package com.jason.aismartcount.ui.screen

private fun reportImageLoadFailed(onError: (String) -> Unit) {
    onError("加载图片失败")
}
