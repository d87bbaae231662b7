/*
 * Holds a group of material categories under an id and title.
 */
package com.jason.aismartcount.data.model

data class MaterialNamedGroup(
    val id: String,
    val title: String,
    val items: List<MaterialCategory>,
)
