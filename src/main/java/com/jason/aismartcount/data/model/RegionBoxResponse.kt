package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 返回的 region_box 或顶层 x/y/width/height。
 */
data class RegionBoxResponse(
    @SerializedName("region_box")
    val regionBox: RegionBoxRaw? = null,
    // 兼容的顶层格式 x/y/width/height
    @SerializedName("x") val x: Float? = null,
    @SerializedName("y") val y: Float? = null,
    @SerializedName("width") val width: Float? = null,
    @SerializedName("height") val height: Float? = null
)
