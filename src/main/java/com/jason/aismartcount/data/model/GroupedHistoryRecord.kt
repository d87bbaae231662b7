/*
 * Holds history records under one date; dateValue defaults to date.
 */
package com.jason.aismartcount.data.model

data class GroupedHistoryRecord(
    val date: String,
    val dateValue: String = date,
    val records: List<HistoryRecord>
)
