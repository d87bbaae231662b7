/*
 * Supplies a single function object that returns null for any input, usable wherever an (Any?) ->
 * Any? is expected.
 */
package com.jason.aismartcount.ui.screen

/**
 * Ignores its argument and always returns null, whatever item is passed.
 */
object PlanSectionNullContentType : (Any?) -> Any? {
    override fun invoke(
        item: Any?,
    ): Any? {
        return null
    }
}
