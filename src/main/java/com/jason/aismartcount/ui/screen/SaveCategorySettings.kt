package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.manager.MaterialCategoryPreferencesManager
import com.jason.aismartcount.data.model.MaterialCategory

/**
 * 保存类别设置
 */
private suspend fun saveCategorySettings(
    preferencesManager: MaterialCategoryPreferencesManager,
    snackbarHostState: SnackbarHostState,
    onCategoriesUpdated: () -> Unit,
    categories: MutableState<List<MaterialCategory>>,
    isEditing: MutableState<Boolean>
) {
    // 更新排序顺序
    categories.value.forEachIndexed { index, category ->
        categories.value = categories.value.map {
            // Each category's displayOrder becomes its current list position, so the third item gets
            // 2; map keeps list order, so positions stay aligned.
            if (it.id == category.id) it.copy(displayOrder = index) else it
        }
    }
    
    // 保存到偏好设置
    preferencesManager.saveCategoryVisibility(categories.value)
    // Visibility and order are both saved from the same renumbered list.
    preferencesManager.saveCategoryDisplayOrder(categories.value)
    
    // 退出编辑模式
    isEditing.value = false
    
    // 显示成功消息
    snackbarHostState.showSnackbar(
        message = "设置已保存",
        duration = SnackbarDuration.Short
    )
    
    // 通知更新
    onCategoriesUpdated()
}
