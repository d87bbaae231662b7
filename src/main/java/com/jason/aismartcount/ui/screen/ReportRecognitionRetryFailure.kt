/*
 * Passes the error callback a Chinese retry-failure prefix plus e.message, which prints as null
 * when absent.
 */
package com.jason.aismartcount.ui.screen

/** 报告重新识别失败。 */
fun reportRecognitionRetryFailure(onError: (String) -> Unit, e: Throwable) {
    onError("重新识别失败: ${e.message}")
}
