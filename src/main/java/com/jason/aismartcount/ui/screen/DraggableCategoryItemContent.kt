/*
 * Renders one row of a drag-to-reorder category list, deriving each row's vertical offset from a
 * drag index and offset shared by all rows. The dragged row follows the raw offset, while the
 * other rows shift to open a gap at the projected target slot. Drag start, move and end handlers,
 * plus a visibility toggle, are remembered per key set and passed to CategorySettingItem.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jason.aismartcount.data.model.MaterialCategory

class DraggableCategoryItemContent(
    private val items: List<MaterialCategory>,
    private val categories: List<MaterialCategory>,
    private val itemHeight: Float,
    private val isEditing: Boolean,
    private val onCategoriesChange: (List<MaterialCategory>) -> Unit,
    private val onToggleVisibility: (String, Boolean) -> Unit,
    private val draggedIndex: MutableState<Int?>,
    private val dragOffset: MutableState<Float>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Reading these shared states during composition makes every row recompose as the drag
        // progresses.
        val isDragging = draggedIndex.value == index
        val isFirst = index == 0
        val isLast = index == categories.size - 1
        // Items between the dragged item and its target slot move one item height out of the way
        val itemTranslationY = if (!isDragging && draggedIndex.value != null) {
            val dragIdx = draggedIndex.value!!
            // Truncation means the target changes only after a whole item height; for example,
            // with dragIdx 2, five items, height 50 and offset 170, the step is 3, clamped to 2,
            // so the target is 4.
            val targetIdx = (dragOffset.value / itemHeight).toInt()
                .coerceIn(-dragIdx, categories.size - 1 - dragIdx) + dragIdx
            when {
                index in targetIdx until dragIdx -> -itemHeight
                index in (dragIdx + 1)..targetIdx -> itemHeight
                else -> 0f
            }
        } else 0f

        val dragTranslation = if (isDragging) dragOffset.value else itemTranslationY
        // Keyed on index so a reused row never starts a drag with a stale position.
        val onDragStart = remember(isEditing, index) {
            DragStartAction(isEditing, index, draggedIndex, dragOffset)
        }
        val onDragMove = remember(isEditing, itemHeight, categories, onCategoriesChange) {
            DragMoveAction(
                isEditing,
                itemHeight,
                categories,
                onCategoriesChange,
                draggedIndex,
                dragOffset
            )
        }
        val onDragEnd = remember(isEditing) {
            DragEndAction(isEditing, draggedIndex, dragOffset)
        }
        val onToggle = remember(onToggleVisibility, category) {
            CategoryVisibilityToggle(onToggleVisibility, category)
        }

        CategorySettingItem(
            category,
            isEditing,
            isDragging,
            isFirst,
            isLast,
            dragTranslation,
            onDragStart,
            onDragMove,
            onDragEnd,
            onToggle
        )
    }
}
