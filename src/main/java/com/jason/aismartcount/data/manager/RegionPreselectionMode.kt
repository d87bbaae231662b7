/*
 * Three region preselection modes, each carrying a Chinese displayName label.
 */
package com.jason.aismartcount.data.manager

enum class RegionPreselectionMode(val displayName: String) {
    OFF("关闭"),
    SHOW_AND_COUNT("显示并统计"),
    HIDE_BUT_COUNT("隐藏但统计")
}
