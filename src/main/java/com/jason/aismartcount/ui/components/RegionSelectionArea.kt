/*
 * A single enum whose ten constants cover four corners, four edges, the centre and none.
 */
package com.jason.aismartcount.ui.components

/** Which part of a region or crop box a touch grabbed: a corner, an edge, the centre or nothing. */
enum class RegionSelectionArea {
    None, Center, TopLeft, TopRight, BottomLeft, BottomRight, Top, Bottom, Left, Right
}
