/*
 * Holds one feedback thread's screen state: the feedback and its messages with load status and
 * error, plus the reply draft and its send status.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.FeedbackItem
import com.jason.aismartcount.data.model.FeedbackMessageItem

/**
 * The defaults mean nothing is loaded or being sent: no feedback, no messages, an empty draft and
 * no errors.
 */
data class FeedbackMessageDetailUiState(
    val feedback: FeedbackItem? = null,
    val messages: List<FeedbackMessageItem> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val draft: String = "",
    val isSending: Boolean = false,
    val sendError: String? = null
)
