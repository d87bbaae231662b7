package com.jason.aismartcount.data.model

// 提交反馈响应数据
data class FeedbackData(
    val success: Boolean,
    val message: String?
)
