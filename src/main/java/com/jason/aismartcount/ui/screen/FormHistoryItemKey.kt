package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.FormModel

// Maps a list index to the key of the form at that position.
internal class FormHistoryItemKey(
    private val key: (FormModel) -> Any,
    private val items: List<FormModel>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException, so items must match the list count.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
