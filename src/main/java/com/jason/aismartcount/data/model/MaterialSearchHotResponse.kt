/*
 * Wraps hot material search results with a success flag, which defaults to false, and nullable
 * data.
 */
package com.jason.aismartcount.data.model

data class MaterialSearchHotResponse(
    val success: Boolean = false,
    val data: MaterialSearchHotData? = null
)
