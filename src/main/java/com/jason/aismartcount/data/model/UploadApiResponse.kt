package com.jason.aismartcount.data.model

/**
 * 上传API响应
 */
data class UploadApiResponse(
    val code: Int,
    val message: String,
    val data: UploadApiData?
)
