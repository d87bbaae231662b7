package com.jason.aismartcount.ui.screen

internal class GroupChipContentType(
    private val items: List<String?>
) : (Int) -> Any? {
    // All chips share a single content type.
    override fun invoke(index: Int): Any? {
        items[index]
        // Null for every index; the read above still fails on an index outside items.
        return null
    }
}
