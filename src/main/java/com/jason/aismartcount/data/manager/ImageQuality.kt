package com.jason.aismartcount.data.manager

/**
 * 图像质量等级枚举
 *
 * @property displayName 用户界面显示名称
 * @property quality 质量值（0-100）
 */
enum class ImageQuality(
    val displayName: String,
    val quality: Int
) {
    /**
     * 高画质（质量=100）
     */
    HIGH("高", 100),

    /**
     * 中画质（质量=85）
     */
    MEDIUM("中", 85),

    /**
     * 低画质（质量=70）
     */
    LOW("低", 70)
}
