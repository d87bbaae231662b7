/*
 * Default key function that returns null for every item.
 */
package com.jason.aismartcount.ui.components

private object GridItemKeyDefault : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
