/*
 * Adapts a two-argument visibility callback into a one-argument toggle bound to a single
 * category's id.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.MaterialCategory

internal class CategoryVisibilityToggle(
    private val onToggleVisibility: (String, Boolean) -> Unit,
    private val category: MaterialCategory
) : (Boolean) -> Unit {
    override fun invoke(isVisible: Boolean) = onToggleVisibility(category.id, isVisible)
}
