package com.jason.aismartcount.ui.screen

private fun reportLoadFailure(onError: (String) -> Unit, e: Exception) {
    // A null exception message appears literally as "null" in the text.
    onError("加载失败: ${e.message}")
}
