package com.jason.aismartcount.utils

import kotlin.math.hypot

/** A marker as drawn on screen: the index of its dot, its centre and its radius in screen pixels. */
data class MarkerHitTarget(
    val index: Int,
    val x: Float,
    val y: Float,
    val radius: Float
)

/**
 * The dot index of the marker under (x, y), or null. A marker is hit within its radius plus
 * [slopPx]. Markers are drawn in list order, so among overlapping hits the last one, drawn on top,
 * wins.
 */
fun findTopmostMarkerHit(x: Float, y: Float, targets: List<MarkerHitTarget>, slopPx: Float): Int? =
    targets.lastOrNull { hypot(it.x - x, it.y - y) <= it.radius + slopPx }?.index
