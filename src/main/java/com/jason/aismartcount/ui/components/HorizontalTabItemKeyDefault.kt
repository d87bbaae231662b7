/*
 * Key function that yields null whatever item it is given.
 */
package com.jason.aismartcount.ui.components

private object HorizontalTabItemKeyDefault : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
