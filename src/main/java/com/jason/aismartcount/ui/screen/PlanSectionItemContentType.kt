/*
 * Adapts a per-item content-type lambda into an index lookup over a fixed item list.
 */
package com.jason.aismartcount.ui.screen

class PlanSectionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
