/*
 * Binds a form to a navigation callback as a no-argument function that passes the form's id.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.FormModel

/**
 * 導航到詳情的動作
 */
internal class NavigateToDetailAction(
    private val onNavigateToDetail: (String) -> Unit,
    private val form: FormModel
) : () -> Unit {
    override fun invoke() {
        onNavigateToDetail(form.id)
    }
}
