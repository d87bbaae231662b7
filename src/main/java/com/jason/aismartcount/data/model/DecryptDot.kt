/*
 * Gson model of one detected dot, given as a circle (x, y, r) or a corner box, with every field
 * nullable.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class DecryptDot(
    val x: Float? = null,
    val y: Float? = null,
    val r: Float? = null,
    val iou: Double? = null,
    @SerializedName("manual_label_id")
    val manualLabelId: String? = null,
    val x1: Float? = null,
    val y1: Float? = null,
    val x2: Float? = null,
    val y2: Float? = null,
    val confidence: Double? = null
) {
    /**
     * True only when all four box corners are present; a partial box counts as none.
     */
    fun hasBox(): Boolean = x1 != null && y1 != null && x2 != null && y2 != null
}
