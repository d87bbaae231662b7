package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 区域框接口的完整响应。
 */
data class RegionBoxApiResponse(
    val code: Int,
    val message: String? = null,
    @SerializedName("secure_data")
    val secureData: V2SecureEnvelope? = null,
    // 顶层返回的点列表
    val dots: List<BoxDotItem>? = null,
    val data: RegionBoxApiData? = null
)
