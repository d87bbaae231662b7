/*
 * Holds the material search screen state: the query, the categories, hot items and terms, the
 * selected group, and the direct and similar results. Query and category changes go through
 * calculate, which fills the results using MaterialSearchEngine. Hot items start from the
 * repository cache and are replaced when refreshHot finishes in a coroutine started at creation.
 * submitSearch and recordResultClick read the current state snapshot, save history and report
 * events in viewModelScope. Factory exists because the constructor needs a session id and the
 * initial categories.
 */
package com.jason.aismartcount.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.repository.MaterialSearchEngine
import com.jason.aismartcount.data.repository.MaterialSearchRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MaterialSearchViewModel(
    application: Application,
    private val sessionId: String,
    initialCategories: List<MaterialCategory>,
) : AndroidViewModel(application) {
    private val repository = MaterialSearchRepository(application)
    /**
     * The first state uses cached hot items so terms can show before the refresh; results are not
     * computed until the first setQuery or updateCategories call.
     */
    private val _uiState = MutableStateFlow(
        MaterialSearchUiState(
            categories = initialCategories,
            hotItems = repository.cachedHot(),
            hotTerms = repository.displayHotTerms(repository.cachedHot()),
        ),
    )
    val uiState: StateFlow<MaterialSearchUiState> = _uiState.asStateFlow()

    init {
        // When refreshHot returns, only hot items and terms are replaced; copy keeps the query,
        // results and other fields.
        viewModelScope.launch {
            val hot = repository.refreshHot()
            _uiState.update { it.copy(hotItems = hot, hotTerms = repository.displayHotTerms(hot)) }
        }
    }

    fun updateCategories(categories: List<MaterialCategory>) {
        _uiState.update { calculate(it.copy(categories = categories)) }
    }

    fun setQuery(query: String) {
        _uiState.update { calculate(it.copy(query = query)) }
    }

    fun setGroup(groupId: String?) {
        // Stores the group only; results are not recalculated here.
        _uiState.update { it.copy(selectedGroupId = groupId) }
    }

    // Maps certain hot terms to the display name of a known category, falling back to the term itself.
    fun hotTermQuery(term: String): String {
        val normalized = MaterialSearchEngine.normalize(term)
        // Only two normalized terms map to category ids. For example, a term matching "stick"
        // returns that category's name if it is in the current list, and otherwise the term
        // unchanged.
        val id = when {
            normalized == MaterialSearchEngine.normalize("签子") -> "stick"
            normalized == MaterialSearchEngine.normalize("立杆") -> "upright"
            else -> null
        }
        return id?.let { categoryId -> _uiState.value.categories.firstOrNull { it.id == categoryId }?.name } ?: term
    }

    fun submitSearch() {
        val state = _uiState.value
        val query = state.query
        // A query that is blank after normalization saves no history and reports nothing.
        if (MaterialSearchEngine.normalize(query).isEmpty()) return
        repository.saveHistory(query = query, categoryId = null)
        viewModelScope.launch {
            repository.reportEvent(
                sessionId = sessionId,
                event = "search_submit",
                query = query,
                categoryId = null,
                resultCount = state.directResults.size,
            )
        }
        // The count comes from the snapshot taken on entry, so an empty result sends an
        // empty_result event with count zero in addition to search_submit.
        if (state.directResults.isEmpty()) {
            viewModelScope.launch {
                repository.reportEvent(
                    sessionId = sessionId,
                    event = "empty_result",
                    query = query,
                    categoryId = null,
                    resultCount = 0,
                )
            }
        }
    }

    fun recordResultClick(category: MaterialCategory, similar: Boolean) {
        val state = _uiState.value
        val query = state.query
        // Unlike submitSearch, history here pairs the query with the clicked category id; similar
        // clicks report a count of zero.
        repository.saveHistory(query = query, categoryId = category.id)
        viewModelScope.launch {
            repository.reportEvent(
                sessionId = sessionId,
                event = if (similar) "similar_click" else "result_click",
                query = query,
                categoryId = category.id,
                resultCount = if (similar) 0 else state.directResults.size,
            )
        }
    }

    // Suggestions when a search finds nothing: ranked hot categories first, otherwise favorites.
    fun emptyFallbackCategories(): List<MaterialCategory> {
        val state = _uiState.value
        val categories = state.categories
        val byId = categories.associateBy { it.id }
        // Hot items whose categoryId is not in the current list are dropped, manual-count
        // categories are skipped, and for duplicates the lowest rank wins. For example, ranks 3,
        // 1, 2 resolve in the order 1, 2, 3, capped at six.
        val hotResolved = state.hotItems
            .sortedBy { it.rank }
            .mapNotNull { byId[it.categoryId] }
            .filterNot { it.isManualCount() }
            .distinctBy { it.id }
            .take(6)
        if (hotResolved.isNotEmpty()) return hotResolved
        return categories
            .filter { it.isFavorite && !it.isManualCount() }
            .take(6)
    }

    private fun calculate(state: MaterialSearchUiState): MaterialSearchUiState {
        val direct = MaterialSearchEngine.directResults(state.query, state.categories)
        // Similar results are computed only for a non-blank query with no direct hits, so the
        // direct argument is always empty here.
        val similar = if (MaterialSearchEngine.normalize(state.query).isNotEmpty() && direct.isEmpty()) {
            MaterialSearchEngine.similarResults(state.query, state.categories, direct)
        } else {
            emptyList()
        }
        return state.copy(directResults = direct, similarResults = similar)
    }

    class Factory(
        private val application: Application,
        private val sessionId: String,
        private val categories: List<MaterialCategory>,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because this factory builds MaterialSearchViewModel whatever class
         * is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MaterialSearchViewModel(application, sessionId, categories) as T
    }
}
