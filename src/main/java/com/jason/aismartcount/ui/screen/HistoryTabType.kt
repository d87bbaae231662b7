/*
 * Enumerates the two history tabs, each carrying its displayed title.
 */
package com.jason.aismartcount.ui.screen

/**
 * Tab 类型枚举
 */
enum class HistoryTabType(val title: String) {
    HISTORY("识别记录"),
    FORM_HISTORY("制单记录")
}
