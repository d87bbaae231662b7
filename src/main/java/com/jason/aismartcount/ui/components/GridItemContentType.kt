package com.jason.aismartcount.ui.components

/**
 * Content type comes from items[index]; an out-of-range index throws.
 */
private class GridItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?{
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
