/*
 * Checks manual-count labels and derives per-label dot tallies and ordinals by matching each Dot's
 * manualLabelId against label ids.
 */
package com.jason.aismartcount.data.model

object ManualCountRules {
    const val MAX_LABELS = 8

    fun validateLabel(
        labels: List<ManualCountLabel>,
        editingId: String?,
        name: String,
        color: String
    ): String? {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "请输入标签名称"
        // Duplicate checks skip the label being edited; names compare exactly after trimming,
        // colors ignoring case.
        if (labels.any { it.id != editingId && it.name == trimmed }) return "标签名称不能重复"
        if (labels.any { it.id != editingId && it.color.equals(color, ignoreCase = true) }) return "标签颜色不能重复"
        return null
    }

    fun counts(labels: List<ManualCountLabel>, dots: List<Dot>): Map<String, Int> {
        return labels.associate { label ->
            label.id to dots.count { it.manualLabelId == label.id }
        }
    }

    fun ordinalWithinLabel(dots: List<Dot>, index: Int): Int {
        if (index !in dots.indices) return 0
        val labelId = dots[index].manualLabelId
        // Counts same-label dots up to and including index, e.g. labels [a, b, a] at index 2 give
        // 2; an out-of-range index gives 0.
        return dots.take(index + 1).count { it.manualLabelId == labelId }
    }

    fun removeLabelDots(dots: List<Dot>, labelId: String): List<Dot> {
        return dots.filter { it.manualLabelId != labelId }
    }
}
