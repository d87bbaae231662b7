/*
 * Records one past search for Gson mapping: the raw query, its normalized form, an optional
 * category id and a Long timestamp.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MaterialSearchHistoryEntry(
    val query: String,
    @SerializedName("normalized_query") val normalizedQuery: String,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("searched_at") val searchedAt: Long,
)
