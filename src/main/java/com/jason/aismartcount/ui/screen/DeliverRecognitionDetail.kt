/*
 * Hands the pieces of a history record's recognition detail to a success callback in one call,
 * with no checks or side effects.
 */
package com.jason.aismartcount.ui.screen

import android.graphics.Bitmap

import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.HistoryRecord

/** 展示识别详情。 */
fun deliverRecognitionDetail(
    onSuccess: (
        bitmap: Bitmap,
        result: APIRecognitionResult,
        materialName: String,
        materialUnit: String,
        recordId: String,
        sourceImageUrl: String?
    ) -> Unit,
    bitmap: Bitmap,
    cachedResultForDisplay: APIRecognitionResult,
    materialName: String,
    materialUnit: String,
    record: HistoryRecord,
    imageUrl: String?
) {
    // Only record.id is passed on and the rest of the HistoryRecord is dropped; a null imageUrl
    // stays null.
    onSuccess(
        bitmap,
        cachedResultForDisplay,
        materialName,
        materialUnit,
        record.id,
        imageUrl
    )
}
