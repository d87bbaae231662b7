/*
 * Adapts a key function that takes an index and an item into an index-only lookup.
 */
package com.jason.aismartcount.ui.screen

class DraggableItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
