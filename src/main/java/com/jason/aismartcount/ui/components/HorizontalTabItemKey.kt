package com.jason.aismartcount.ui.components

/**
 * Keys item p1 through key; an index outside items throws.
 */
private class HorizontalTabItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}
