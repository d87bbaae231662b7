/*
 * Pairs a Long token with a region box that may be null.
 */
package com.jason.aismartcount.data.model

data class PendingRegionBox(
    val token: Long,
    val regionBox: RegionBox?
)
