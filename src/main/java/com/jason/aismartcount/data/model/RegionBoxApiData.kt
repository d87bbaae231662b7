/*
 * Turns a region response into an image-clamped RegionBox, whether it uses a nested region_box or
 * flat x/y/width/height fields.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 区域框数据：region_box 或顶层 x/y/width/height。
 */
data class RegionBoxApiData(
    @SerializedName("region_box")
    val regionBox: RegionBoxRaw? = null,
    // 顶层直接返回 x/y/width/height 的兼容字段
    val x: Float? = null,
    val y: Float? = null,
    val width: Float? = null,
    val height: Float? = null
) {
    /**
     * region_box wins when present; the flat fields count only when all four are non-null,
     * otherwise the result is null.
     */
    fun toRegionBox(imageWidth: Float, imageHeight: Float): RegionBox? = when {
        regionBox != null -> regionBox.toRegionBox()
            .constrained(imageWidth, imageHeight)
        x != null && y != null && width != null && height != null ->
            RegionBox(x, y, width, height)
                .constrained(imageWidth, imageHeight)
        else -> null
    }
}
