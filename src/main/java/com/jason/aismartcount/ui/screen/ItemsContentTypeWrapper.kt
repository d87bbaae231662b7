/*
 * Turns an item-based content-type function into an index-based one; an index outside items
 * throws.
 */
package com.jason.aismartcount.ui.screen

class ItemsContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
