/*
 * Two picker tabs, each carrying the label text shown for it.
 */
package com.jason.aismartcount.ui.components

// 材质选择器页签
enum class MaterialTab(val title: String) {
    ALL("全部"),
    FAVORITE("常用");
}
