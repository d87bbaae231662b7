package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * API 响应数据结构（支持分页）
 */
data class HistoryApiData(
    val records: List<APIHistoryRecord>,
    val total: Int,
    val page: Int,
    @SerializedName("page_size")
    val pageSize: Int,
    @SerializedName("total_pages")
    val totalPages: Int
)
