/*
 * Maps an index to the key that its item in a fixed list yields.
 */
package com.jason.aismartcount.ui.screen

class PlanSectionItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
