package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

// 解密后的核心业务数据
data class DecryptedData(
    val status: String,
    val timestamp: String,
    @SerializedName("total_count") val totalCount: Int,
    @SerializedName("material_type") val materialType: String?,
    val code: Int,
    val dots: List<DecryptDot>,
    @SerializedName(value = "markerShape", alternate = ["marker_shape"])
    val markerShape: String? = null,
    @SerializedName(value = "dotsFormat", alternate = ["dots_format"])
    val dotsFormat: String? = null,
    @SerializedName(value = "share_prompt", alternate = ["sharePrompt"])
    val sharePrompt: SharePrompt? = null // 分享前瞻交互
)
