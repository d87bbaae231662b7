/*
 * Handles each movement of a row being dragged for reordering. It adds the vertical delta to the
 * shared offset, turns that offset into a target row, and moves the item there through
 * onCategoriesChange. It shares draggedIndex and dragOffset with DragStartAction, which has to run
 * first, and with DragEndAction, which clears them.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.jason.aismartcount.data.model.MaterialCategory
import kotlin.math.abs

/**
 * 包装拖拽变化回调
 */
internal class DragMoveAction(
    private val isEditing: Boolean,
    private val itemHeight: Float,
    private val categories: List<MaterialCategory>,
    private val onCategoriesChange: (List<MaterialCategory>) -> Unit,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffset: MutableState<Float>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // This needs a prior drag start to have set draggedIndex.
        if (isEditing && draggedIndex.value != null) {
            // 更新拖拽偏移量
            dragOffset.value += dragAmount.y
            
            // 计算当前位置对应的目标索引
            val currentIndex = draggedIndex.value!!
            // Rows moved = offset / itemHeight, truncated toward zero. With itemHeight 60, an
            // offset of 130 moves 2 rows down and -50 moves none. The result is clamped to the
            // list bounds.
            val targetIndex = (currentIndex + (dragOffset.value / itemHeight).toInt())
                .coerceIn(0, categories.size - 1)
            
            // 如果目标位置变化了，将该项移动到目标位置
            if (targetIndex != currentIndex && abs(dragOffset.value) > itemHeight * 0.5f) {
                // The item is removed before it is inserted, so targetIndex counts positions in
                // the list without it. For example, moving index 1 to 3 in [A,B,C,D] gives
                // [A,C,D,B].
                val newCategories = categories.toMutableList().apply {
                    val item = removeAt(currentIndex)
                    add(targetIndex, item)
                }
                // The parent receives a new list, and the categories list captured here is left
                // unchanged.
                onCategoriesChange(newCategories)
                
                // 更新状态
                draggedIndex.value = targetIndex
                // Resetting the offset measures the next move from the new slot.
                dragOffset.value = 0f
            }
            
            // The event is consumed only during an active edit-mode drag.
            change.consume()
        }
    }
}
