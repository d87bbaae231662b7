/*
 * Holds one history record parsed by Gson, mapping snake_case JSON keys onto camelCase properties.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * userId, oldImg and newImg are nullable, so records that lack them still parse.
 */
data class APIHistoryRecord(
    val id: Int,
    @SerializedName("user_id")
    val userId: Int?,
    @SerializedName("old_img")
    val oldImg: String?,
    @SerializedName("new_img")
    val newImg: String?,
    val circles: Int,
    @SerializedName("convert_type")
    val convertType: String,
    @SerializedName("gmt_create")
    val gmtCreate: String
)
