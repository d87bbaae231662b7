/*
 * Holds one notification record: id, title and content are required, and every other field may be
 * null.
 */
package com.jason.aismartcount.data.model

data class OfficialNotificationItem(
    val id: String,
    val title: String,
    val content: String,
    val type: String?,
    val createdAt: String?,
    val isRead: Boolean?,
    val actionUrl: String?,
    val priority: Int?
) {
    /**
     * 用于展示的时间字符串，createdAt 为空时返回空串
     */
    val displayTime: String get() = createdAt ?: ""
}
