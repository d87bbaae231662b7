/*
 * Binds one category to onSelect, so a click handler needs no arguments.
 */
package com.jason.aismartcount.ui.components

import com.jason.aismartcount.data.model.MaterialCategory

private class SelectCategoryAction(
    private val onSelect: (MaterialCategory) -> Unit,
    private val category: MaterialCategory,
) : () -> Unit {
  override fun invoke(): Unit = onSelect.invoke(category)
}
