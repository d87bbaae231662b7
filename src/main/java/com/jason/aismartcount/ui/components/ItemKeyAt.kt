/*
 * Turns an item key function into an index lookup; the index must be within items.
 */
package com.jason.aismartcount.ui.components

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
