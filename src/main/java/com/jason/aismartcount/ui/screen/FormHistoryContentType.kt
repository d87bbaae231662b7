package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.FormModel

// Maps a list index to the content type of the form at that position.
internal class FormHistoryContentType(
    private val contentType: (FormModel) -> Any?,
    private val items: List<FormModel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Null content types pass through unchanged; out-of-range indices throw like the key
        // lookup.
        return contentType(items[index])
    }
}
