/*
 * A brush or eraser stroke of points; id defaults to a fresh random UUID.
 */
package com.jason.aismartcount.data.model

import java.util.UUID

data class MaskPath(
    val id: String = UUID.randomUUID().toString(),
    val type: MaskType,
    val points: List<MaskPoint>,
    val brushSize: Float
)
