/*
 * Supplies a key function that returns null for every item.
 */
package com.jason.aismartcount.ui.components

private object DefaultItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
