/*
 * Ends a row drag in edit mode by clearing the drag index and offset that DragStartAction sets and
 * DragMoveAction reads.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

/**
 * 包装拖拽结束回调
 */
internal class DragEndAction(
    private val isEditing: Boolean,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffset: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        // Outside edit mode, the shared state is left as it was.
        if (isEditing) {
            // A cleared draggedIndex stops DragMoveAction until the next drag start.
            draggedIndex.value = null
            dragOffset.value = 0f
        }
    }
}
