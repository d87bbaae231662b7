package com.jason.aismartcount.data.model

/**
 * API 响应结构
 */
data class HistoryApiResponse(
    val code: Int,
    val message: String,
    val data: HistoryApiData?
)
