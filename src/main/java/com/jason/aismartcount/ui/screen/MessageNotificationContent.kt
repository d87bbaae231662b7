/*
 * Renders the body of the message notification screen from the view model's UI state. It shows a
 * loading view, an error view with retry, an empty view or a scrolling list. The list hands each
 * index to MessageNotificationItemContent, which builds the row and its click handler. Row keys
 * come from each item's id, so rows keep their identity when the list changes.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.ui.viewmodel.MessageNotificationUiState
import com.jason.aismartcount.ui.viewmodel.MessageNotificationViewModel

internal class MessageNotificationContent(
    private val viewModel: MessageNotificationViewModel,
    private val uiState: State<MessageNotificationUiState>,
    private val onNavigateToFeedbackDetail: (String) -> Unit,
    private val onNavigateToNotificationDetail: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        // Branches are checked in order, and the loading, error and empty views appear only while
        // items is empty, so a reload or error with items present keeps the list. Example:
        // isLoading true with three items falls through to the list.
        when {
            uiState.value.isLoading && uiState.value.items.isEmpty() ->
                MessageLoadingView("正在加载消息通知")
            // orEmpty is needed because error is read through the State getter each time, so the
            // null check above does not smart-cast it.
            uiState.value.error != null && uiState.value.items.isEmpty() ->
                MessageErrorView(uiState.value.error.orEmpty(), { viewModel.refresh() })
            // Empty items that are not loading, have no error and have not loaded yet fall through
            // to an empty LazyColumn.
            uiState.value.items.isEmpty() && uiState.value.hasLoaded -> MessageEmptyView()
            else ->
                LazyColumn(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5)),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp), verticalArrangement =
                Arrangement.spacedBy(10.dp)) {
                    val messages = uiState.value.items
                    val itemContent = MessageNotificationItemContent(
                        messages, viewModel, onNavigateToFeedbackDetail, onNavigateToNotificationDetail
                    )
                    // Key, content type and row content all read the same messages snapshot, so
                    // they agree within one composition.
                    items(
                        messages.size,
                        key = MessageNotificationKeyByIndex({ it.id }, messages),
                        contentType = MessageNotificationContentTypeByIndex(MessageNotificationNullContentType, messages)
                    ) { index -> itemContent(this, index) }
                }
        }
    }
}
