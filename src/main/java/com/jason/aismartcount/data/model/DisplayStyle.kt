/*
 * Holds display options whose defaults give a solid circle in #00FF00 at opacity 1 without
 * numbering; both uniform radius fields default to null.
 */
package com.jason.aismartcount.data.model

data class DisplayStyle(
    val shape: String = "circle",
    val isSolid: Boolean = true,
    val color: String = "#00FF00",
    val opacity: Float = 1.0f,
    val showNumbering: Boolean = false,
    val useUniformRadius: Boolean? = null,
    val uniformRadius: Float? = null
)
