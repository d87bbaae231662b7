/*
 * Loads one feedback item and its message thread into one observable UI state, marks the latest
 * admin reply as read, and posts follow-up messages. load fetches the detail and the messages at
 * the same time, updates the read markers and refreshes the shared unread counts, then publishes
 * the result. sendFollowUp posts the draft and refetches the thread. Both write the same state
 * flow by copying the current value.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.MessageUnreadState
import com.jason.aismartcount.data.repository.NotificationRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FeedbackMessageDetailViewModel(
    private val feedbackRepository: FeedbackRepository,
    private val notificationRepository: NotificationRepository,
    private val readStore: MessageReadStore
) : ViewModel() {

    private val _uiState = MutableStateFlow(FeedbackMessageDetailUiState())
    val uiState: StateFlow<FeedbackMessageDetailUiState> = _uiState.asStateFlow()

    /**
     * When silent is true, the spinner and the previous error are left as they are.
     */
    fun load(id: String, silent: Boolean = false) {
        viewModelScope.launch {
            if (!silent) {
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            }
            // Both requests start before either await, so the wait is the slower of the two, not
            // their sum.
            val detailDeferred = async { feedbackRepository.fetchFeedbackDetail(id) }
            val messagesDeferred = async { feedbackRepository.fetchFeedbackMessages(id) }
            val detailResult = detailDeferred.await()
            val messagesResult = messagesDeferred.await()

            val detail = detailResult.getOrNull()
            val messages = messagesResult.getOrNull()
            // A missing detail replaces the whole state and drops the draft and messages. A failed
            // messages fetch alone still shows the detail, with an empty list and the error.
            if (detail == null) {
                _uiState.value = FeedbackMessageDetailUiState(
                    isLoading = false,
                    error = detailResult.exceptionOrNull()?.message ?: "获取反馈详情失败"
                )
                return@launch
            }
            // Compares createdAt as strings. A null timestamp counts as empty, so it loses to any
            // dated message.
            val latestAdminMessage = (messages ?: emptyList())
                .filter { it.senderType == "admin" }
                .maxByOrNull { it.createdAt ?: "" }
            if (latestAdminMessage != null) {
                readStore.markFeedbackReplyRead(detail)
                // Stores the timestamp, content and id as keys, skipping blank ones, so the reply
                // can be matched by any of them.
                readStore.markFeedbackReplyRead(
                    feedbackId = detail.id,
                    caseKeys = listOfNotNull(
                        latestAdminMessage.createdAt?.takeIf { it.isNotBlank() },
                        latestAdminMessage.content.takeIf { it.isNotBlank() },
                        latestAdminMessage.id.takeIf { it.isNotBlank() }
                    )
                )
            } else if (detail.hasReply) {
                // With no admin message in the thread, the detail's hasReply flag still marks it
                // read.
                readStore.markFeedbackReplyRead(detail)
            }
            // The forced refresh makes the unread counts reflect the markers just written.
            MessageUnreadState.refresh(feedbackRepository, notificationRepository, readStore, force = true)

            // Copied so the draft and a send in flight outlive the reload.
            _uiState.value = _uiState.value.copy(
                feedback = detail,
                messages = messages ?: emptyList(),
                isLoading = false,
                error = messagesResult.exceptionOrNull()?.message
            )
        }
    }

    fun updateDraft(value: String) {
        _uiState.value = _uiState.value.copy(draft = value, sendError = null)
    }

    fun sendFollowUp(id: String) {
        val text = _uiState.value.draft.trim()
        if (text.isBlank() || _uiState.value.isSending) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSending = true, sendError = null)
            val sendResult = feedbackRepository.sendFeedbackMessage(id, text)
            val sendError = sendResult.exceptionOrNull()
            if (sendError != null) {
                _uiState.value = _uiState.value.copy(
                    isSending = false,
                    sendError = sendError.message ?: "发送失败"
                )
                return@launch
            }
            val created = sendResult.getOrNull()
            val messagesResult = feedbackRepository.fetchFeedbackMessages(id)
            val current = _uiState.value
            // If the refetch fails, the created message is appended locally. If there is no
            // created message either, the list stays as it was.
            val refreshedMessages = messagesResult.getOrNull()
                ?: if (created != null) current.messages + created else current.messages
            _uiState.value = current.copy(
                messages = refreshedMessages,
                draft = "",
                isSending = false,
                sendError = null
            )
        }
    }
}
