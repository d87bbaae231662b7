/*
 * Turns a lambda that gives an item's content type into a lookup by list index.
 */
package com.jason.aismartcount.ui.screen

class FormHistoryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
