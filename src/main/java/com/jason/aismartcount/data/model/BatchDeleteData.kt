package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

// 批量删除响应
data class BatchDeleteData(
    val success: Boolean,
    val deleted: Int,
    val failed: Int,
    @SerializedName("failed_ids")
    val failedIds: List<String>
)
