/*
 * Table row for the record-detail view, built from a HistoryRecord plus a material name that the
 * caller supplies.
 */
package com.jason.aismartcount.data.model

/**
 * 记录明细表格展示项
 */
data class FormRecordItem(
    val id: String,
    val imageUrl: String?,
    val materialType: String,
    val materialName: String,
    val quantity: Int,
    val timestamp: String
) {
    companion object {
        fun fromHistoryRecord(historyRecord: HistoryRecord, materialName: String): FormRecordItem {
            // Quantity takes totalCount and timestamp takes createdAt unchanged; materialName
            // comes from the argument, not from the record.
            return FormRecordItem(
                id = historyRecord.id,
                imageUrl = historyRecord.imageUrl,
                materialType = historyRecord.materialType,
                materialName = materialName,
                quantity = historyRecord.totalCount,
                timestamp = historyRecord.createdAt
            )
        }
    }
}
