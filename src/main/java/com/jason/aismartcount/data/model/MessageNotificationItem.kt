/*
 * Describes one row of a message notification list, tagged with its source type. The action URL,
 * feedback and official notification fields default to null.
 */
package com.jason.aismartcount.data.model

data class MessageNotificationItem(
    val id: String,
    val source: MessageNotificationSourceType,
    val sourceId: String,
    val title: String,
    val summary: String,
    val time: String,
    val isUnread: Boolean,
    val statusText: String,
    val actionUrl: String? = null,
    val feedback: FeedbackItem? = null,
    val officialNotification: OfficialNotificationItem? = null
)
