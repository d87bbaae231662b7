package com.jason.aismartcount.data.model

/**
 * 详情 API 响应
 */
data class HistoryDetailApiResponse(
    val code: Int,
    val message: String,
    val data: HistoryDetailData?
)
