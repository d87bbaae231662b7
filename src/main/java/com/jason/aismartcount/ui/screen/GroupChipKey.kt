/*
 * Turns a key function of index and item into an index-only lambda by looking up items[index].
 */
package com.jason.aismartcount.ui.screen

internal class GroupChipKey(
    private val items: List<String?>,
    private val key: (Int, String?) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
