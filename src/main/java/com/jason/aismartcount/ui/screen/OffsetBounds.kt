/*
 * Holds a minimum and maximum offset for each axis, x and y.
 */
package com.jason.aismartcount.ui.screen

private data class OffsetBounds(
  val minX: Float,
  val maxX: Float,
  val minY: Float,
  val maxY: Float
)
