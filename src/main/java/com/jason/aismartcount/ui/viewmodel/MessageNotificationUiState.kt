/*
 * Holds the message notification screen's state: items, a loading flag, an optional error and
 * hasLoaded.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.MessageNotificationItem

data class MessageNotificationUiState(
    val items: List<MessageNotificationItem> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val hasLoaded: Boolean = false,
)
