package com.jason.aismartcount.data.model

/**
 * 蒙版笔迹上的一个点（原图像素坐标）。
 */
data class MaskPoint(
    val x: Float,
    val y: Float
)
