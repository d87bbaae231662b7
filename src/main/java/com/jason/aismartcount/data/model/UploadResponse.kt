package com.jason.aismartcount.data.model

/**
 * 上传响应（用于表示上传结果）
 */
data class UploadResponse(
    val success: Boolean,
    val url: String?,
    val error: String? = null
)
