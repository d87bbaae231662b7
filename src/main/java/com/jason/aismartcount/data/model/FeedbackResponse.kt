package com.jason.aismartcount.data.model

// 反馈响应数据
data class FeedbackResponse(
    val code: Int,
    val message: String,
    val data: FeedbackData?
)
