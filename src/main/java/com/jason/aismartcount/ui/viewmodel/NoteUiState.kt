/*
 * Holds the editing state for one note: loading and saving flags, an error message, the loaded
 * note, the editable fields and an optional starting NoteSnapshot.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.MeasurementCategory
import com.jason.aismartcount.data.model.NoteModel

data class NoteUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null,
    val note: NoteModel? = null,
    val quantity: Int = 0,
    val quantityUnit: String = "根",
    val measurementCategory: MeasurementCategory = MeasurementCategory.LENGTH,
    val measurementValue: Double = 0.0,
    val measurementValueText: String = "0.000",
    val unitName: String = "",
    val notes: String = "",
    val countConvertId: String? = null,
    val materialType: String? = null,
    val originalSnapshot: NoteSnapshot? = null
) {
    /**
     * Computed on each read as quantity times the per-item value, for example 3 × 1.5 = 4.5, so a
     * copied state never carries a stale total.
     */
    val totalMeasurementValue: Double
        get() = quantity * measurementValue
}
