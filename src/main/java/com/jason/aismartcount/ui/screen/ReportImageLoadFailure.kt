/*
 * Passes the fixed Chinese image-load-failure message to the error callback.
 */
package com.jason.aismartcount.ui.screen

/** 报告图片加载失败。 */
fun reportImageLoadFailure(onError: (String) -> Unit) {
    onError("加载图片失败")
}
