/*
 * Writes a confirm-button log line, then hides the bottom sheet.
 */
package com.jason.aismartcount.ui.components

import android.util.Log
import androidx.compose.material3.SheetState

// 说明：确认按钮点击后日志打印 + 关闭抽屉
private class ConfirmSheetAction(private val sheetState: SheetState) {

    suspend fun hideSheet() {
        Log.d("MaskPen", "[确认按钮] 隐藏弹窗")
        // hide() suspends, so callers must run hideSheet inside a coroutine.
        sheetState.hide()
    }
}
