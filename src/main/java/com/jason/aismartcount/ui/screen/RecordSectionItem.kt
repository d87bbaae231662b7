/*
 * Places the record thumbnails in a titled FormSection as a lazy list item, passing viewModel and
 * uiState on to RecordThumbnailsContent.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jason.aismartcount.ui.viewmodel.FormUiState
import com.jason.aismartcount.ui.viewmodel.FormViewModel

/** 点数记录区段（`FormSection("点数记录")` 包一个 `RecordThumbnailsContent`）。 */
internal class RecordSectionItem(
    private val viewModel: FormViewModel,
    private val uiState: State<FormUiState>,
) {
    /**
     * The LazyItemScope receiver is needed to call this operator but is unused in the body.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        FormSection(
            title = "\u70b9\u6570\u8bb0\u5f55",
            content = { RecordThumbnailsContent(viewModel, uiState)() },
        )
    }
}
