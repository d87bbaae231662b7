/*
 * Turns a per-item key function into an index-based one by looking up the item at each list
 * position.
 */
package com.jason.aismartcount.ui.screen

private class ItemKeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps a list position to its item's key; index must be below items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
