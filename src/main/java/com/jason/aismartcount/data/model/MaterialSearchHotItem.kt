/*
 * Describes one hot search entry: category id, name and integer rank, with category_id mapped for
 * Gson.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class MaterialSearchHotItem(
    @SerializedName("category_id") val categoryId: String,
    val name: String,
    val rank: Int,
)
