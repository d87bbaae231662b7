/*
 * Lists measurement categories, each pairing a Chinese display name with its unit symbol, and
 * formats them as text or parses them back from a string.
 */
package com.jason.aismartcount.data.model

/**
 * 测量类别枚举
 */
enum class MeasurementCategory(val displayName: String, val unit: String) {
    WEIGHT("重量", "kg"),
    LENGTH("长度", "m"),
    QUANTITY("数量", "个"),
    TON("吨", "t"),
    UNIT_PRICE("单价", "元");

    /**
     * 获取带单位的显示文本，如：重量（kg）
     */
    fun getDisplayText(): String {
        return "$displayName（$unit）"
    }

    /** 单位文本，如：kg */
    fun getUnitDisplayText(): String = unit

    companion object {
        /**
         * 根据字符串获取测量类别，未匹配时返回 LENGTH
         */
        fun fromString(value: String?): MeasurementCategory {
            // Accepts either the display name, such as "吨", or the constant name, such as "TON";
            // null or a unit like "kg" matches neither field, so it falls back to LENGTH.
            return values().find { it.displayName == value || it.name == value } ?: LENGTH
        }
    }
}
