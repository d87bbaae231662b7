/*
 * Shows the share-failure toast, then fires the optional incomplete callback; null callback only
 * toasts.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.widget.Toast

internal fun shareIncompleteToast(context: Context, onShareIncomplete: (() -> Unit)? = null) {
    Toast.makeText(context, "分享图片生成失败，请稍后重试", Toast.LENGTH_SHORT).show()
    onShareIncomplete?.invoke()
}
