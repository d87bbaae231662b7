/*
 * Keeps the order list screen's state in a StateFlow and loads membership orders page by page from
 * the repository. Creating the view model starts a refresh. refresh reloads page 1 and replaces
 * the list, while loadMoreIfNeeded requests the next page and appends it. Each load runs in
 * viewModelScope and writes a new copied state when it starts, on success and on failure.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jason.aismartcount.data.repository.MembershipRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 我的订单页轻量状态管理。
 */
class MyOrdersViewModel(
    private val repository: MembershipRepository = MembershipRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(MyOrdersUiState())
    val uiState: StateFlow<MyOrdersUiState> = _uiState.asStateFlow()

    /**
     * The first page is requested as soon as the view model exists, without any call from the
     * screen.
     */
    init {
        refresh()
    }

    fun refresh() {
        loadOrders(page = 1, reset = true)
    }

    fun loadMoreIfNeeded() {
        val current = _uiState.value
        if (current.isLoading || current.isLoadingMore) return
        // A total of zero or less is treated as unknown, so loading continues. For example, 20
        // items with a total of 45 on page 1 requests page 2.
        val hasMore = current.items.size < current.total || current.total <= 0
        if (hasMore) {
            loadOrders(current.page + 1, reset = false)
        }
    }

    private fun loadOrders(page: Int, reset: Boolean) {
        viewModelScope.launch {
            _uiState.value = if (reset) {
                _uiState.value.copy(isLoading = true, errorText = null, page = 1)
            } else {
                _uiState.value.copy(isLoadingMore = true)
            }

            val size = _uiState.value.size
            repository.fetchOrders(page = page, size = size)
                .onSuccess { data ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        errorText = null,
                        items = if (reset) data.items else _uiState.value.items + data.items,
                        total = data.total,
                        page = data.page,
                        size = data.size
                    )
                }
                .onFailure {
                    // A failed load-more keeps the existing items and error text. Only a reset
                    // shows the failure message.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        errorText = if (reset) "订单加载失败" else _uiState.value.errorText
                    )
                }
        }
    }
}
