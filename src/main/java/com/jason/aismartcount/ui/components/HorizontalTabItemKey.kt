package com.jason.aismartcount.ui.components

/**
 * Keys the item at index through key; an index outside items throws.
 */
private class HorizontalTabItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key.invoke(items[index])
}
