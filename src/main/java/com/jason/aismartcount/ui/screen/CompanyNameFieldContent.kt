/*
 * Shows the company name as a single-line text field tied to the form state. The text is read from
 * uiState on each composition and every edit goes to the view model instead of local state, so the
 * field shows whatever companyName the view model publishes back.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.ui.viewmodel.FormUiState
import com.jason.aismartcount.ui.viewmodel.FormViewModel

/** 公司名称的单行 `BasicTextField`，外观由 `CompanyNameDecoration` 提供。 */
internal class CompanyNameFieldContent(
    private val viewModel: FormViewModel,
    private val uiState: State<FormUiState>,
) {
    @Composable
    operator fun invoke() {
        BasicTextField(
            value = uiState.value.companyName,
            onValueChange = { viewModel.updateCompanyName(it) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = Color.Black,
                fontSize = 16.sp,
            ),
            singleLine = true,
            decorationBox = CompanyNameDecoration(uiState),
        )
    }
}
