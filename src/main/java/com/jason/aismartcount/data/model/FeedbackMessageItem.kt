/*
 * One message in a feedback thread, linked to its feedback by feedbackId.
 */
package com.jason.aismartcount.data.model

// 反馈消息记录
data class FeedbackMessageItem(
    val id: String,
    val feedbackId: String,
    val senderType: String,
    val senderId: String?,
    val content: String,
    val images: List<String>,
    val createdAt: String?
) {
    /**
     * Case-sensitive match; any other sender type is not from the user.
     */
    val isFromUser: Boolean get() = senderType == "user"
}
