/*
 * Screen state for one official notification: the item, a loading flag and an error message.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.OfficialNotificationItem

data class OfficialNotificationDetailUiState(
    val notification: OfficialNotificationItem? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
)
