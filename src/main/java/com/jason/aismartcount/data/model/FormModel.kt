/*
 * A saved form holding summary rows, record items and notes.
 */
package com.jason.aismartcount.data.model

import java.util.Date
import java.util.UUID

/**
 * Id and both timestamps get fresh defaults on each construction; copy() keeps the current values
 * unless overridden.
 */
data class FormModel(
    val id: String = UUID.randomUUID().toString(),
    val formName: String,
    val companyName: String,
    val summaryRows: List<FormSummaryRow>,
    val records: List<FormRecordItem>,
    val notes: String,
    val createdAt: Long = Date().time,
    val updatedAt: Long = Date().time
)
