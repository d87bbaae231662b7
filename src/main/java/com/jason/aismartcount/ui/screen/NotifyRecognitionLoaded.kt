/*
 * Hands a loaded recognition to the success callback, reducing the record to its id.
 */
package com.jason.aismartcount.ui.screen

import android.graphics.Bitmap
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.FormRecordItem

private fun notifyRecognitionLoaded(
    onSuccess: (Bitmap, APIRecognitionResult, String, String, String, String) -> Unit,
    bitmap: Bitmap,
    resultForDisplay: APIRecognitionResult,
    materialName: String,
    materialUnit: String,
    record: FormRecordItem,
    imageUrl: String
) {
    // The four String parameters are matched by position only: name, unit, record id, then URL.
    // Swapping them still compiles.
    onSuccess(
        bitmap,
        resultForDisplay,
        materialName,
        materialUnit,
        record.id,
        imageUrl
    )
}
