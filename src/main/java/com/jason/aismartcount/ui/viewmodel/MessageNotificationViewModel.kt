package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.model.FeedbackItem
import com.jason.aismartcount.data.model.MessageNotificationItem
import com.jason.aismartcount.data.model.MessageNotificationSourceType
import com.jason.aismartcount.data.model.OfficialNotificationItem
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.MessageUnreadState
import com.jason.aismartcount.data.repository.NotificationRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MessageNotificationViewModel(
    private val feedbackRepository: FeedbackRepository,
    private val notificationRepository: NotificationRepository,
    private val readStore: MessageReadStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(MessageNotificationUiState())
    val uiState: StateFlow<MessageNotificationUiState> = _uiState.asStateFlow()

    fun load() {
        viewModelScope.launch {
            loadInternal()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            loadInternal()
        }
    }

    fun markFeedbackRead(id: String) {
        viewModelScope.launch {
            readStore.markFeedbackReplyRead(id)
            MessageUnreadState.refresh(
                feedbackRepository = feedbackRepository,
                notificationRepository = notificationRepository,
                readStore = readStore,
                force = true,
            )
            val current = _uiState.value
            _uiState.value = current.copy(
                items = current.items.map { item ->
                    if (item.source == MessageNotificationSourceType.FEEDBACK_REPLY && item.sourceId == id) {
                        item.copy(isUnread = false)
                    } else {
                        item
                    }
                },
            )
        }
    }

    fun markOfficialRead(id: String) {
        viewModelScope.launch {
            notificationRepository.markNotificationRead(id)
            MessageUnreadState.refresh(
                feedbackRepository = feedbackRepository,
                notificationRepository = notificationRepository,
                readStore = readStore,
                force = true,
            )
            val current = _uiState.value
            _uiState.value = current.copy(
                items = current.items.map { item ->
                    if (item.source == MessageNotificationSourceType.OFFICIAL && item.sourceId == id) {
                        item.copy(isUnread = false)
                    } else {
                        item
                    }
                },
            )
        }
    }

    private suspend fun loadInternal() {
        val previousItems = _uiState.value.items
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)

        val feedbackDeferred = viewModelScope.async {
            feedbackRepository.fetchFeedbackList()
        }
        val notificationDeferred = viewModelScope.async {
            notificationRepository.fetchNotifications()
        }

        val feedbackResult = feedbackDeferred.await()
        val notificationResult = notificationDeferred.await()
        val items = mutableListOf<MessageNotificationItem>()
        var errorMessage: String? = null

        val feedbackError = feedbackResult.exceptionOrNull()
        if (feedbackError != null) {
            errorMessage = feedbackError.message ?: "获取反馈列表失败"
        } else {
            feedbackResult.getOrThrow().forEach { feedback ->
                items.add(feedback.toMessageItem())
            }
        }

        notificationResult.getOrElse { emptyList() }.forEach { notification ->
            items.add(notification.toMessageItem())
        }

        val sortedItems = items.sortedByDescending { it.time }
        _uiState.value = MessageNotificationUiState(
            items = sortedItems,
            isLoading = false,
            error = if (sortedItems.isEmpty()) errorMessage else null,
            hasLoaded = true,
        )
        if (previousItems.isNotEmpty() && sortedItems.isEmpty() && errorMessage == null) {
            _uiState.value = _uiState.value.copy(items = emptyList())
        }
    }

    private suspend fun FeedbackItem.toMessageItem(): MessageNotificationItem {
        val summary = when {
            hasReply -> adminReply.orEmpty()
            this.content.isNotBlank() -> this.content
            else -> "您的反馈已提交，请等待管理员回复"
        }
        return MessageNotificationItem(
            id = "feedback-$id",
            source = MessageNotificationSourceType.FEEDBACK_REPLY,
            sourceId = id,
            title = if (hasReply) "反馈已回复" else "反馈待回复",
            summary = summary,
            time = displayTime,
            isUnread = hasReply && !readStore.isFeedbackReplyRead(this),
            statusText = if (hasReply) "已回复" else "待回复",
            feedback = this,
        )
    }

    private suspend fun OfficialNotificationItem.toMessageItem(): MessageNotificationItem {
        return MessageNotificationItem(
            id = "official-$id",
            source = MessageNotificationSourceType.OFFICIAL,
            sourceId = id,
            title = title.ifBlank { "官方通知" },
            summary = content.ifBlank { "点击查看通知详情" },
            time = displayTime,
            isUnread = readStore.isOfficialNotificationUnread(this),
            statusText = "官方",
            actionUrl = actionUrl,
            officialNotification = this,
        )
    }
}
