package com.jason.aismartcount.data.model

/**
 * Stored in MaskPath.type for every stroke.
 */
enum class MaskType {
    Brush,    // 画笔
    Eraser    // 橡皮擦
}
