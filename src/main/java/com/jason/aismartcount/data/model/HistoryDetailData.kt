package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 历史记录详情数据
 */
data class HistoryDetailData(
    val id: Int,
    @SerializedName("count_convert_id")
    val countConvertId: String? = null,
    @SerializedName("material_type")
    val materialType: String,
    @SerializedName("total_count")
    val totalCount: Int,
    @SerializedName("image_url")
    val imageUrl: String?,
    val dots: List<Dot>?,
    @SerializedName(value = "markerShape", alternate = ["marker_shape"])
    val markerShape: String? = null,
    @SerializedName(value = "dotsFormat", alternate = ["dots_format"])
    val dotsFormat: String? = null,
    @SerializedName("created_at")
    val createdAt: String
) {
    /** 与 [HistoryDetailDataDeserializer] 已统一为 String；为空则视为缺失。 */
    val countConvertIdString: String? get() = countConvertId?.takeIf { it.isNotEmpty() }
}
