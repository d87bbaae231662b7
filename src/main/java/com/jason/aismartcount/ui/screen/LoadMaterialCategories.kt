package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.repository.MaterialCategoryRepository

/**
 * Returns whatever the repository yields, with no caching or fallback here.
 */
suspend fun loadMaterialCategories(materialCategoryRepository: MaterialCategoryRepository): List<MaterialCategory> {
    return materialCategoryRepository.loadCategories()
}
