package com.jason.aismartcount.data.model

/**
 * 批量删除请求。
 */
data class BatchDeleteRequest(
    val ids: List<String>
)
