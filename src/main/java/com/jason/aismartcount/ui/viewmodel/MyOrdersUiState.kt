/*
 * Holds the order list screen's paging state; page starts at 1 and size defaults to 20 items per
 * request.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.MembershipOrderItem

data class MyOrdersUiState(
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorText: String? = null,
    val items: List<MembershipOrderItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val size: Int = 20
)
