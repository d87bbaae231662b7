package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 增加备注API请求结构
 */
data class NoteRequest(
    @SerializedName("count_convert_id") val countConvertId: String? = null,
    val quantity: Int,
    @SerializedName("quantity_unit") val quantityUnit: String,
    @SerializedName("measurement_category") val measurementCategory: String,
    @SerializedName("measurement_value") val measurementValue: Double,
    @SerializedName("unit_name") val unitName: String? = null,
    val notes: String? = null,
    @SerializedName("material_type") val materialType: String? = null
)
