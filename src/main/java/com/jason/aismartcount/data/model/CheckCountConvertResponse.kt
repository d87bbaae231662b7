/*
 * Carries an existence flag plus an optional integer id defaulting to null.
 */
package com.jason.aismartcount.data.model

data class CheckCountConvertResponse(
    val exists: Boolean,
    val id: Int? = null
)
