/*
 * Starts a row drag in edit mode by recording the row's index and zeroing the offset;
 * DragMoveAction then reads both and DragEndAction clears them.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

/**
 * 包装拖拽开始回调
 */
internal class DragStartAction(
    private val isEditing: Boolean,
    private val index: Int,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffset: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        // Outside edit mode, draggedIndex stays null, so later drag changes are ignored.
        if (isEditing) {
            draggedIndex.value = index
            // Zeroing drops any leftover offset, so the first move is measured from this row.
            dragOffset.value = 0f
        }
    }
}
