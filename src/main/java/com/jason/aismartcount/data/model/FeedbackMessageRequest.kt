package com.jason.aismartcount.data.model

// 发送消息请求
data class FeedbackMessageRequest(
    val content: String,
    val images: List<String> = emptyList()
)
