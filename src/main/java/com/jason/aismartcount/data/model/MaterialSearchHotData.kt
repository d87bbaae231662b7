/*
 * Wraps hot search items and an optional update time, both with default values.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MaterialSearchHotData(
    val items: List<MaterialSearchHotItem> = emptyList(),
    @SerializedName("updated_at") val updatedAt: String? = null,
)
