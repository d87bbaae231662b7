/*
 * Represents a point with a confidence, an optional manual label and optional box corners, which
 * normalizedForDisplay turns into an ordered box and a centred radius.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

import java.util.UUID

/**
 * Each instance built without an id gets a new random UUID, while copy keeps the existing one;
 * Gson reads manualLabelId or manual_label_id and writes manualLabelId.
 */
data class Dot(
    val id: String = UUID.randomUUID().toString(),
    val x: Float,
    val y: Float,
    val confidence: Double,
    @SerializedName(value = "manualLabelId", alternate = ["manual_label_id"])
    val manualLabelId: String? = null,
    val r: Float = 0f,
    val x1: Float? = null,
    val y1: Float? = null,
    val x2: Float? = null,
    val y2: Float? = null
) {
    /**
     * A partial box, with any corner null, counts as no box.
     */
    fun hasBoxCoordinates(): Boolean = x1 != null && y1 != null && x2 != null && y2 != null

    // Orders the box corners and recentres the dot on the box, with a radius covering its larger side
    fun normalizedForDisplay(): Dot {
        // Without a full box the dot comes back unchanged, keeping its own x, y and r.
        if (!hasBoxCoordinates()) return this
        val left = minOf(x1!!, x2!!)
        val top = minOf(y1!!, y2!!)
        val right = maxOf(x1, x2)
        val bottom = maxOf(y1, y2)
        val width = (right - left).coerceAtLeast(0f)
        val height = (bottom - top).coerceAtLeast(0f)
        // Corners (10,40) and (50,20) give left 10, top 20, right 50, bottom 40, so width 40,
        // height 20, centre (30,30) and r 20.
        return copy(
            x = left + width / 2f,
            y = top + height / 2f,
            r = maxOf(width, height) / 2f,
            x1 = left,
            y1 = top,
            x2 = right,
            y2 = bottom
        )
    }
}
