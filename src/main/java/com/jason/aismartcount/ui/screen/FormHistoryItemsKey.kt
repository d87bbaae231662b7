/*
 * Turns a lambda that gives an item's key into a lookup by list index.
 */
package com.jason.aismartcount.ui.screen

class FormHistoryItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
