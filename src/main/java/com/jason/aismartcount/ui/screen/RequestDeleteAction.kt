/*
 * Packages a delete request as a no-argument function that writes one form's id into shared dialog
 * state.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.model.FormModel

/**
 * 請求刪除的動作
 */
internal class RequestDeleteAction(
    private val form: FormModel,
    private val showDeleteDialog: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // 記錄待刪除表單的 id，以顯示刪除確認對話框
        showDeleteDialog.value = form.id
    }
}
