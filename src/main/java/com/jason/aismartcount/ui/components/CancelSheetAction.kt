/*
 * Logs a cancel-button tag, then suspends until the given bottom sheet state has finished hiding.
 */
package com.jason.aismartcount.ui.components

import android.util.Log
import androidx.compose.material3.SheetState

// 取消按钮点击后的处理
private class CancelSheetAction(private val sheetState: SheetState) {
    suspend fun hideSheet() {
        // 说明：隐藏底部弹窗
        Log.d("MaskPen", "[取消按钮] 隐藏弹窗")
        sheetState.hide()
    }
}
