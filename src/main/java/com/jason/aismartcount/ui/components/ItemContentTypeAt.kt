package com.jason.aismartcount.ui.components

/**
 * Adapts an item content-type function to an index-based lookup over a fixed list.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The index must lie within items, or the list access throws.
        return contentType(items[index])
    }
}
