/*
 * Content-type lookup that bounds-checks the index against items and always returns null.
 */
package com.jason.aismartcount.ui.screen

class DraggableItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
