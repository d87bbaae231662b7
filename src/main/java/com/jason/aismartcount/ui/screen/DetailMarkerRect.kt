/*
 * Rectangle stored as edges, with width and height derived from them.
 */
package com.jason.aismartcount.ui.screen

internal data class DetailMarkerRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    val width get() = right - left
    val height get() = bottom - top
}
