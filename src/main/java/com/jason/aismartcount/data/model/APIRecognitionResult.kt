/*
 * Models a recognition result: server fields such as the count, material type and dot list, plus
 * local fields for manual counting.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * The local fields have no SerializedName, so Gson maps them by their exact property names;
 * optional fields default to null, and markerShape, dotsFormat and sharePrompt accept both key
 * styles.
 */
data class APIRecognitionResult(
    @SerializedName("total_count")
    val totalCount: Int,
    @SerializedName("material_type")
    val materialType: String,
    val dots: List<Dot>,
    val timestamp: String,
    @SerializedName("count_convert_id")
    val countConvertId: String? = null,
    @SerializedName(value = "markerShape", alternate = ["marker_shape"])
    val markerShape: String? = null,
    @SerializedName(value = "dotsFormat", alternate = ["dots_format"])
    val dotsFormat: String? = null,
    @SerializedName(value = "share_prompt", alternate = ["sharePrompt"])
    val sharePrompt: SharePrompt? = null,
    val localManualLabels: List<ManualCountLabel>? = null,
    val localActiveManualLabelId: String? = null,
    val localManualRecordId: String? = null,
    val localManualImageUri: String? = null,
    val localManualMarkerRadius: Float? = null
)
