/*
 * Wraps the company name field in a titled FormSection for use as a lazy list item, passing
 * viewModel and uiState through unchanged.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jason.aismartcount.ui.viewmodel.FormUiState
import com.jason.aismartcount.ui.viewmodel.FormViewModel

/** 公司名称区段（`FormSection("公司名称")` 包一个 `CompanyNameFieldContent`）。 */
internal class CompanyNameSectionItem(
    private val viewModel: FormViewModel,
    private val uiState: State<FormUiState>,
) {
    /**
     * The LazyItemScope receiver only restricts where this can be called; the body never uses it.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        FormSection(
            title = "\u516c\u53f8\u540d\u79f0",
            content = { CompanyNameFieldContent(viewModel, uiState)() },
        )
    }
}
