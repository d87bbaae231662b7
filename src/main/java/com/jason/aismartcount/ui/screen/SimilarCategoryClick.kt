/*
 * Binds one category to onSelectSimilar, producing a no-argument click handler that reports that
 * category when invoked.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.MaterialCategory

private class SimilarCategoryClick(
    private val onSelectSimilar: (MaterialCategory) -> Unit,
    private val category: MaterialCategory
) : () -> Unit {
    override fun invoke() {
        onSelectSimilar(category)
    }
}
