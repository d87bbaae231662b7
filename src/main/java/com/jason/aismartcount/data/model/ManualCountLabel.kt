/*
 * One named, colored label for manual counting; order defaults to zero.
 */
package com.jason.aismartcount.data.model

data class ManualCountLabel(
    val id: String,
    val name: String,
    val color: String,
    val order: Int = 0
)
