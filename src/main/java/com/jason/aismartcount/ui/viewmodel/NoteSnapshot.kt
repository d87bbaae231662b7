/*
 * Bundles a quantity with its unit, a measurement category and value, a unit name and notes.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.MeasurementCategory

data class NoteSnapshot(
    val quantity: Int,
    val quantityUnit: String,
    val measurementCategory: MeasurementCategory,
    val measurementValue: Double,
    val unitName: String,
    val notes: String
)
