/*
 * Describes one search event to be serialized by Gson, with snake_case JSON keys set by
 * SerializedName, and platform defaulting to android unless given.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MaterialSearchEventRequest(
    val event: String,
    val query: String,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("result_count") val resultCount: Int,
    @SerializedName("search_session_id") val searchSessionId: String,
    val platform: String = "android",
    @SerializedName("app_version") val appVersion: String,
)
