package com.jason.aismartcount.data.model

/**
 * 接口返回的 region_box：左上角 x/y 与宽高（原图像素）。
 */
data class RegionBoxRaw(
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f
) {
    fun toRegionBox(): RegionBox = RegionBox(x, y, width, height)
}
