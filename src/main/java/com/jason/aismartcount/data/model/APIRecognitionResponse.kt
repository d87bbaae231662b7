/*
 * Models a recognition response parsed by Gson, with a required count, status, code and timestamp
 * plus optional extras.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * markerShape, dotsFormat and sharePrompt accept either camelCase or snake_case keys, and the four
 * trailing fields default to null.
 */
data class APIRecognitionResponse(
    val id: Int,
    @SerializedName("total_count")
    val totalCount: Int,
    val status: String,
    val code: Int,
    val timestamp: String,
    @SerializedName("material_type")
    val materialType: String?,
    @SerializedName("secure_data")
    val secureData: V2SecureEnvelope? = null,
    @SerializedName(value = "markerShape", alternate = ["marker_shape"])
    val markerShape: String? = null,
    @SerializedName(value = "dotsFormat", alternate = ["dots_format"])
    val dotsFormat: String? = null,
    @SerializedName(value = "share_prompt", alternate = ["sharePrompt"])
    val sharePrompt: SharePrompt? = null
)
