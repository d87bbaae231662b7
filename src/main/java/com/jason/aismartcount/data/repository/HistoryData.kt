/*
 * One page of history records plus the counts that describe overall paging.
 */
package com.jason.aismartcount.data.repository

import com.jason.aismartcount.data.model.HistoryRecord

data class HistoryData(
    val records: List<HistoryRecord>,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int
)
