/*
 * Data-class equality lets text and three integer limits together act as a map key.
 */
package com.jason.aismartcount.ui.screen

private data class NumberLayoutKey(
  val text: String,
  val desiredTextSizeBits: Int,
  val maxTextSizeBits: Int,
  val maxTextWidthBits: Int
)
