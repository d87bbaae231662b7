/*
 * Loads material categories from the repository, either returning the list directly or storing it
 * in Compose state after an IO-dispatcher load.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMaterialCategories(materialCategoryRepository: MaterialCategoryRepository): List<MaterialCategory> {
    return materialCategoryRepository.loadCategories()
}

private suspend fun loadMaterialCategories(
    materialCategoryRepository: MaterialCategoryRepository,
    materialCategories: MutableState<List<MaterialCategory>>
) {
    // Only the repository call runs on Dispatchers.IO; the state is assigned after withContext
    // returns, back on the caller's context.
    materialCategories.value = withContext(Dispatchers.IO) { materialCategoryRepository.loadCategories() }
}
