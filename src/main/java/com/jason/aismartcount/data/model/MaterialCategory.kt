package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName
import java.text.Collator
import java.util.Locale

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
    fun isManualCount(): Boolean = id == MANUAL_COUNT_CATEGORY_ID || name == "手动计数"
}

const val MANUAL_COUNT_CATEGORY_ID = "manual_count"

/** 未分组品类所在分组的 id。 */
const val MATERIAL_EMPTY_GROUP_SECTION_ID = "__material_group_empty__"

/** 将缺失的搜索关键词与关联品类 id 补为空列表。 */
fun List<MaterialCategory>.withNormalizedSearchFields(): List<MaterialCategory> =
    map {
        // Entries with both fields set are returned as the same instance. A copy is made only when
        // a field is null.
        if (it.searchKeywords != null && it.relatedCategoryIds != null) {
            it
        } else {
            it.copy(
                searchKeywords = it.searchKeywords ?: emptyList(),
                relatedCategoryIds = it.relatedCategoryIds ?: emptyList(),
            )
        }
    }

/**
 * Int.MIN_VALUE sorts this entry first in its group. It also pulls that group to the front in
 * namedGroups.
 */
fun manualCountCategory(
    groupName: String? = null,
    displayOrder: Int = Int.MIN_VALUE,
): MaterialCategory =
    MaterialCategory(
        id = MANUAL_COUNT_CATEGORY_ID,
        name = "手动计数",
        image = "",
        unit = "个",
        displayOrder = displayOrder,
        groupName = groupName,
    )

/**
 * 列表中若已有手动计数品类则原样返回；否则在末尾追加一个，
 * 并归入排序后的第一个具名分组（第一个分组为未分组时不设组名）。
 */
fun List<MaterialCategory>.withManualCountCategory(): List<MaterialCategory> {
    if (any { it.isManualCount() }) return this
    // Grouping runs before the entry is added. An empty list yields no group, so groupName stays
    // null.
    val firstGroup = namedGroups().firstOrNull()?.takeIf { it.id != MATERIAL_EMPTY_GROUP_SECTION_ID }
    return this + manualCountCategory(groupName = firstGroup?.title, displayOrder = Int.MIN_VALUE)
}

/**
 * Null, empty and blank names all map to the ungrouped key. Names that differ only by surrounding
 * spaces share one group.
 */
private fun MaterialCategory.normalizedGroupKeyForPicker(): String = groupName.orEmpty().trim()

/** 按 [MaterialCategory.groupName] 分组，组内按 [MaterialCategory.displayOrder] 再按名称排序，组间按组内最小 [MaterialCategory.displayOrder] 再按组名排序。 */
fun List<MaterialCategory>.namedGroups(): List<MaterialNamedGroup> {
    // SECONDARY strength ignores case differences. Names that compare equal keep their input order
    // because the sort is stable.
    val collator = Collator.getInstance(Locale.getDefault()).apply { strength = Collator.SECONDARY }
    val raw =
        groupBy { it.normalizedGroupKeyForPicker() }
            .map { (key, items) ->
                val sortedItems =
                    items.sortedWith { a, b ->
                        val by = a.displayOrder.compareTo(b.displayOrder)
                        if (by != 0) by else collator.compare(a.name, b.name)
                    }
                val title = key.ifEmpty { "未分组" }
                MaterialNamedGroup(
                    id = if (key.isEmpty()) MATERIAL_EMPTY_GROUP_SECTION_ID else key,
                    title = title,
                    items = sortedItems,
                )
            }
    return raw.sortedWith { a, b ->
        val aMin = a.items.minOfOrNull { it.displayOrder } ?: Int.MAX_VALUE
        val bMin = b.items.minOfOrNull { it.displayOrder } ?: Int.MAX_VALUE
        when {
            // Use compareTo rather than subtraction, which would overflow when one side is
            // Int.MIN_VALUE.
            aMin != bMin -> aMin.compareTo(bMin)
            else -> collator.compare(a.title, b.title)
        }
    }
}
