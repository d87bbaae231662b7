/*
 * Fetches one official notification by id, marks it read, refreshes the shared unread summary and
 * exposes the outcome as a StateFlow for the screen. Each load runs in viewModelScope, so the work
 * is cancelled when the ViewModel is cleared.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.MessageUnreadState
import com.jason.aismartcount.data.repository.NotificationRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 加载单条官方通知详情，并标记已读。
 *
 * @property feedbackRepository 用于刷新未读汇总
 * @property notificationRepository 官方通知接口
 * @property readStore 已读状态存储
 */
class OfficialNotificationDetailViewModel(
    private val feedbackRepository: FeedbackRepository,
    private val notificationRepository: NotificationRepository,
    private val readStore: MessageReadStore,
) : ViewModel() {

    /**
     * Only this class writes the mutable flow, and the UI sees the read-only view below.
     */
    private val _uiState = MutableStateFlow(OfficialNotificationDetailUiState())
    val uiState: StateFlow<OfficialNotificationDetailUiState> = _uiState.asStateFlow()

    /**
     * Calls are neither cancelled nor serialized, so if load runs twice, the coroutine that
     * finishes last sets the state.
     */
    fun load(id: String) {
        viewModelScope.launch {
            // The previous notification stays visible while loading, but any old error is cleared.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            // On failure the notification is cleared, and the exception message becomes the error,
            // or a default text if the exception has no message.
            notificationRepository.fetchNotificationDetail(id)
                .onSuccess { item ->
                    notificationRepository.markNotificationRead(item.id)
                    // Runs after marking the item read so the shared unread counts can reflect it,
                    // with force set to true.
                    MessageUnreadState.refresh(
                        feedbackRepository = feedbackRepository,
                        notificationRepository = notificationRepository,
                        readStore = readStore,
                        force = true,
                    )
                    // A fresh state replaces the old one instead of a copy, so the loading flag
                    // and the error reset together.
                    _uiState.value = OfficialNotificationDetailUiState(
                        notification = item,
                        isLoading = false,
                        error = null,
                    )
                }
                .onFailure { e ->
                    _uiState.value = OfficialNotificationDetailUiState(
                        notification = null,
                        isLoading = false,
                        error = e.message ?: "获取通知详情失败",
                    )
                }
        }
    }
}
