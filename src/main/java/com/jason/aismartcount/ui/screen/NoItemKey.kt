/*
 * A key function that returns null for every item, so it supplies no key.
 */
package com.jason.aismartcount.ui.screen

private class NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
