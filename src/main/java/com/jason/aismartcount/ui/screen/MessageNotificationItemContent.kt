/*
 * Composes one list row by index. It looks up the item in the list snapshot the caller passed in,
 * builds the row's click handler and hands both to MessageNotificationRow.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jason.aismartcount.data.model.MessageNotificationItem
import com.jason.aismartcount.ui.viewmodel.MessageNotificationViewModel

internal class MessageNotificationItemContent(
    private val messages: List<MessageNotificationItem>,
    private val viewModel: MessageNotificationViewModel,
    private val onNavigateToFeedbackDetail: (String) -> Unit,
    private val onNavigateToNotificationDetail: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = messages[index]
        // Keying remember on the item and the callbacks reuses one handler across recompositions.
        // A new handler is built only when one of them stops being equal, for example when a
        // different item now sits at this index.
        val onClick = remember(item, viewModel, onNavigateToFeedbackDetail, onNavigateToNotificationDetail) {
            MessageNotificationItemClick(item, viewModel, onNavigateToFeedbackDetail, onNavigateToNotificationDetail)
        }
        MessageNotificationRow(item, onClick)
    }
}
