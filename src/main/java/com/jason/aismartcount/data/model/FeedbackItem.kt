/*
 * One feedback entry for list display, with reply status and display time derived from its fields.
 */
package com.jason.aismartcount.data.model

// 反馈列表项（用于反馈列表展示）
data class FeedbackItem(
    val id: String,
    val content: String,
    val contact: String?,
    val images: List<String>,
    val adminReply: String?,
    val replyTime: String?,
    val createdAt: String?,
    val status: String?
) {
    val hasReply: Boolean get() = !adminReply.isNullOrBlank()

    /**
     * Reply time only when a reply exists and replyTime is non-blank; otherwise createdAt, or
     * empty.
     */
    val displayTime: String get() = if (hasReply && !replyTime.isNullOrBlank()) replyTime else createdAt ?: ""
}
