/*
 * Builds a NoteSnapshot from a saved NoteModel by copying its quantity and measurement fields.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.MeasurementCategory
import com.jason.aismartcount.data.model.NoteModel

/**
 * The category text is parsed with MeasurementCategory.fromString, and a null unitName or notes
 * becomes an empty string.
 */
fun NoteModel.createSnapshot(): NoteSnapshot {
    return NoteSnapshot(
        quantity = this.quantity,
        quantityUnit = this.quantityUnit,
        measurementCategory = MeasurementCategory.fromString(this.measurementCategory),
        measurementValue = this.measurementValue,
        unitName = this.unitName ?: "",
        notes = this.notes ?: ""
    )
}
