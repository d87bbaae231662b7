/*
 * Pairs a text size with a centering offset; data-class equality compares both fields.
 */
package com.jason.aismartcount.ui.screen

private data class NumberLayout(
  val textSize: Float,
  val textCenterOffset: Float
)
