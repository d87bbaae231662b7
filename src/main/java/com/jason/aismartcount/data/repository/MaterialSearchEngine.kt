package com.jason.aismartcount.data.repository

import com.jason.aismartcount.data.model.MaterialCategory
import java.text.Normalizer

/**
 * 材料搜索：直接结果按名称、搜索关键词匹配；无直接结果时按关联品类、分组与共同字给出相似结果。
 */
object MaterialSearchEngine {

    private const val MAX_SIMILAR = 6

    /** Full-width to half-width, lower case, letters and digits only: "  PVC 管 " → "pvc管". */
    fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase().filter { it.isLetterOrDigit() }

    /**
     * Matches on the name before the keywords: exact name, name prefix, name containing the query,
     * exact keyword, keyword prefix, keyword containing the query, then a query naming the
     * material inside longer text ("镀锌钢管" → 钢管). Ties keep the list's display order.
     */
    fun directResults(query: String, categories: List<MaterialCategory>): List<MaterialCategory> {
        val q = normalize(query)
        if (q.isEmpty()) return emptyList()
        return categories
            .mapNotNull { category -> directTier(q, category)?.let { category to it } }
            .sortedWith(compareBy({ it.second }, { it.first.displayOrder }))
            .map { it.first }
            .distinctBy { it.id }
    }

    private fun directTier(q: String, category: MaterialCategory): Int? {
        val name = normalize(category.name)
        val keywords = category.searchKeywords.orEmpty().map(::normalize).filter { it.isNotEmpty() }
        return when {
            name == q -> 0
            name.startsWith(q) -> 1
            name.contains(q) -> 2
            keywords.any { it == q } -> 3
            keywords.any { it.startsWith(q) } -> 4
            keywords.any { it.contains(q) } -> 5
            name.isNotEmpty() && q.contains(name) -> 6
            keywords.any { q.contains(it) } -> 7
            else -> null
        }
    }

    /**
     * Materials near the query, never those in [direct] nor manual count: first the related
     * materials of the direct results, then those of a group the query names, then those sharing
     * the most characters with the query in name or keywords, with their own related materials.
     */
    fun similarResults(
        query: String,
        categories: List<MaterialCategory>,
        direct: List<MaterialCategory>,
    ): List<MaterialCategory> {
        val q = normalize(query)
        if (q.isEmpty()) return emptyList()
        val byId = categories.associateBy { it.id }
        val excluded = direct.map { it.id }.toSet()
        val out = LinkedHashMap<String, MaterialCategory>()
        fun add(category: MaterialCategory?) {
            if (category != null && category.id !in excluded && !category.isManualCount()) out.putIfAbsent(category.id, category)
        }

        direct.flatMap { it.relatedCategoryIds.orEmpty() }.forEach { add(byId[it]) }

        categories.filter { c ->
            val group = normalize(c.groupName.orEmpty())
            group.isNotEmpty() && (group.contains(q) || q.contains(group))
        }.sortedBy { it.displayOrder }.forEach(::add)

        val chars = q.toSet()
        categories
            .map { c -> c to (listOf(c.name) + c.searchKeywords.orEmpty()).maxOf { text -> normalize(text).toSet().count { it in chars } } }
            .filter { it.second > 0 }
            .sortedWith(compareBy({ -it.second }, { it.first.displayOrder }))
            .forEach { (c, _) ->
                add(c)
                c.relatedCategoryIds.orEmpty().forEach { add(byId[it]) }
            }
        return out.values.take(MAX_SIMILAR)
    }
}
