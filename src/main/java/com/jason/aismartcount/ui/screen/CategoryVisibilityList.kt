/*
 * Feeds a mutable category list into DraggableCategoryList. A drag replaces the whole list in
 * memory only, and nothing here persists it. A visibility toggle launches a coroutine in the given
 * scope that rewrites the one matching category, saves visibility through the preferences manager,
 * and then calls the update callback, in that order.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.manager.MaterialCategoryPreferencesManager
import com.jason.aismartcount.data.model.MaterialCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 类别显示/隐藏列表
 */
@Composable
private fun CategoryVisibilityList(
    categories: MutableState<List<MaterialCategory>>,
    isEditing: MutableState<Boolean>,
    scope: CoroutineScope,
    preferencesManager: MaterialCategoryPreferencesManager,
    onCategoriesUpdated: () -> Unit
) {
    // Passing plain values read from the states makes this recompose whenever the list or the edit
    // mode changes.
    DraggableCategoryList(
        categories = categories.value,
        isEditing = isEditing.value,
        onCategoriesChange = { newCategories ->
            categories.value = newCategories
        },
        onToggleVisibility = { categoryId, isVisible ->
            scope.launch {
                // Assigning a mapped copy gives the state a new list, so observers recompose, and
                // the save below sees the updated value. Categories with other ids pass through
                // unchanged; if no id matches, the list's contents stay the same.
                categories.value = categories.value.map { category ->
                    if (category.id == categoryId) {
                        category.copy(isVisible = isVisible)
                    } else {
                        category
                    }
                }
                
                // 立即保存可见性变更
                preferencesManager.saveCategoryVisibility(categories.value)
                
                // 触发外部更新回调
                onCategoriesUpdated()
            }
        }
    )
}
