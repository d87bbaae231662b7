package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

/**
 * 材料分类数据模型
 * 用于材料分类配置管理
 */
data class MaterialCategory(
    val id: String,              // 分类ID
    val name: String,            // 显示名称
    val image: String,          // 图标
    val unit: String = "根",    // 计量单位
    var selected: Boolean = false, // 选中状态
    // 收藏状态
    @SerializedName("is_favorite")
    var isFavorite: Boolean = false,
    // 可见性状态
    @SerializedName("is_visible")
    var isVisible: Boolean = true,
    // 显示顺序
    @SerializedName(value = "display_order", alternate = ["displayOrder"])
    var displayOrder: Int = 0,
    // 分组名字
    @SerializedName(value = "group_name", alternate = ["groupName", "group"])
    val groupName: String? = null,
    // 该材料 marker 的半径倍率
    @SerializedName(value = "markerRadiusScale", alternate = ["marker_radius_scale"])
    val markerRadiusScale: Double? = null,
    // 是否内测功能
    @SerializedName(value = "is_beta", alternate = ["isBeta"])
    val isBeta: Boolean = false,
    // 搜索关键词
    @SerializedName(value = "search_keywords", alternate = ["searchKeywords"])
    val searchKeywords: List<String>? = emptyList(),
    // 关联分类 ID
    @SerializedName(value = "related_category_ids", alternate = ["relatedCategoryIds"])
    val relatedCategoryIds: List<String>? = emptyList()
) {
    /**
     * 是否为手动计数模式
     */
    fun isManualCount(): Boolean = id == "manual_count" || name == "手动计数"
}
