/*
 * Shared content with a link, title, description and optional image; Gson also reads several
 * alternate JSON keys into desc and imageUrl.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class ShareRewardMaterial(
    val url: String = "",
    val title: String = "",
    @SerializedName(value = "desc", alternate = ["description"])
    val desc: String = "",
    @SerializedName(value = "image_url", alternate = ["imageUrl", "thumb_url", "thumbUrl"])
    val imageUrl: String? = null
)
