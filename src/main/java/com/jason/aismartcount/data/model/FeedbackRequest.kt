package com.jason.aismartcount.data.model

// 提交反馈请求
data class FeedbackRequest(
    val content: String,
    val images: List<String>? = null
)
