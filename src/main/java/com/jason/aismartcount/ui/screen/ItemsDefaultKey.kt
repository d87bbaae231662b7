/*
 * Key function that ignores its item and returns null for every input.
 */
package com.jason.aismartcount.ui.screen

object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
