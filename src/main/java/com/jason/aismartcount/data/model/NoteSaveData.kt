/*
 * Holds two optional identifiers, read from the JSON keys id and note_id.
 */
package com.jason.aismartcount.data.model

import com.google.gson.annotations.SerializedName

data class NoteSaveData(
    val id: String? = null,
    @SerializedName("note_id") val noteId: String? = null
)
