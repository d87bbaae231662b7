/*
 * Fetches the material categories from the repository and returns its list unchanged.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.repository.MaterialCategoryRepository

/**
 * Unlike loadAllForms, nothing is caught here, so any repository exception reaches the caller.
 */
private suspend fun loadCategories(repository: MaterialCategoryRepository): List<MaterialCategory> =
    repository.loadCategories()
