/*
 * Binds one category to onToggleFavorite, giving an argument-free action that reports that
 * category on each call.
 */
package com.jason.aismartcount.ui.components

import com.jason.aismartcount.data.model.MaterialCategory

private class ToggleFavoriteAction(
    private val onToggleFavorite: (MaterialCategory) -> Unit,
    private val category: MaterialCategory,
) : () -> Unit {
  override fun invoke(): Unit = onToggleFavorite.invoke(category)
}
