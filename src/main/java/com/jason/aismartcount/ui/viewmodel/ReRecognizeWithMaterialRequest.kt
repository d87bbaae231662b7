/*
 * Re-runs recognition for a chosen material category, reusing the given image URL or uploading the
 * bitmap first, and returns the URL used together with the new result.
 */
package com.jason.aismartcount.ui.viewmodel

import android.graphics.Bitmap
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.MaterialCategory

private class ReRecognizeWithMaterialRequest(
    private val viewModel: CameraViewModel,
    private val imageUrl: String?,
    private val bitmap: Bitmap,
    private val category: MaterialCategory,
    private val token: String,
    private val existingId: String?
) {
    suspend fun invoke(): Pair<String, APIRecognitionResult> {
        // A null or blank URL triggers an upload; getOrThrow turns any upload or recognition
        // failure into an exception thrown to the caller.
        val actualImageUrl = if (!imageUrl.isNullOrBlank()) imageUrl
            else viewModel.recognitionRepository.uploadImage(bitmap).getOrThrow().first
        val result = viewModel.recognitionRepository.recognizeImage(actualImageUrl, category.id, "android_app", token, countConvertId = existingId).getOrThrow()
        return actualImageUrl to result
    }
}
