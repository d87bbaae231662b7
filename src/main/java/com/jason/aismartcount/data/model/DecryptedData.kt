package com.jason.aismartcount.data.model

// 解密后的核心业务数据
data class DecryptedData(
    val status: String,
    val timestamp: String,
    @com.google.gson.annotations.SerializedName("total_count") val totalCount: Int,
    @com.google.gson.annotations.SerializedName("material_type") val materialType: String?,
    val code: Int,
    val dots: List<DecryptDot>,
    @com.google.gson.annotations.SerializedName(value = "markerShape", alternate = ["marker_shape"])
    val markerShape: String? = null,
    @com.google.gson.annotations.SerializedName(value = "dotsFormat", alternate = ["dots_format"])
    val dotsFormat: String? = null,
    @com.google.gson.annotations.SerializedName(value = "share_prompt", alternate = ["sharePrompt"])
    val sharePrompt: SharePrompt? = null // 分享前瞻交互
)
