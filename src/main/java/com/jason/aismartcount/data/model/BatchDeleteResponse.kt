package com.jason.aismartcount.data.model

/**
 * 批量删除响应。
 */
data class BatchDeleteResponse(
    val code: Int,
    val message: String,
    val data: BatchDeleteData?
)
