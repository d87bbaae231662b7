/*
 * Wraps a dismiss callback in an object that runs it when invoked.
 */
package com.jason.aismartcount.ui.screen

/**
 * 关闭结果页面任务
 */
internal class DismissResultTask(
    private val onDismiss: () -> Unit
) {
    operator fun invoke() {
        onDismiss()
    }
}
