package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 上传API数据结构
 */
data class UploadApiData(
    val url: String?,
    val filename: String?,
    val size: Int?,
    @SerializedName("content_type") val contentType: String?,
    val platform: String?
)
