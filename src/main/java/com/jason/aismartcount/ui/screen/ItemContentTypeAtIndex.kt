/*
 * Turns a per-item content-type function into an index-based one by looking up the item at each
 * position of a fixed list.
 */
package com.jason.aismartcount.ui.screen

private class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a list position to its item's content type; index must be below items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
