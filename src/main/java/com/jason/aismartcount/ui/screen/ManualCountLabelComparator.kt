/*
 * Orders ManualCountLabel values ascending by their order property, for use when sorting label
 * lists.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.ManualCountLabel

import kotlin.comparisons.compareValues

internal class ManualCountLabelComparator : Comparator<ManualCountLabel> {
    override fun compare(a: ManualCountLabel, b: ManualCountLabel): Int = compareValues(a.order, b.order)
}
