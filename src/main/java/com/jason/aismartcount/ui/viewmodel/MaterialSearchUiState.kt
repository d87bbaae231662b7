/*
 * Immutable state for a material search screen; the two query-derived values are recomputed on
 * every read.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.MaterialSearchHotItem
import com.jason.aismartcount.data.repository.MaterialSearchEngine
import com.jason.aismartcount.data.repository.MaterialSearchRepository

/**
 * Every field has a default, so the no-argument constructor gives the start state, with hotTerms
 * prefilled from the repository's fallback list.
 */
data class MaterialSearchUiState(
    val query: String = "",
    val categories: List<MaterialCategory> = emptyList(),
    val directResults: List<MaterialCategory> = emptyList(),
    val similarResults: List<MaterialCategory> = emptyList(),
    val hotItems: List<MaterialSearchHotItem> = emptyList(),
    val hotTerms: List<String> = MaterialSearchRepository.FALLBACK_TERMS,
    val selectedGroupId: String? = null
) {
    val normalizedQuery: String
        get() = MaterialSearchEngine.normalize(query)

    /**
     * Judged on the normalized query, so raw text that normalizes to empty still counts as idle.
     */
    val isIdle: Boolean
        get() = normalizedQuery.isEmpty()
}
