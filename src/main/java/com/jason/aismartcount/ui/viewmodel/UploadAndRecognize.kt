/*
 * Adds a two-step suspend call to CameraViewModel. It uploads the compressed bitmap, then asks for
 * recognition of the uploaded image in the chosen category. It returns the image URL paired with
 * the recognition result.
 */
package com.jason.aismartcount.ui.viewmodel

import android.graphics.Bitmap
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.MaterialCategory

/**
 * 上传 -> 远程识别 流程封装
 */
internal suspend fun CameraViewModel.uploadAndRecognize(
    compressed: Bitmap,
    category: MaterialCategory,
    token: String
): Pair<String, APIRecognitionResult> {
    // Upload or recognition failures are thrown rather than returned, so recognition only runs
    // with an uploaded image URL.
    val (imageUrl) = recognitionRepository.uploadImage(compressed, true).getOrThrow()
    // The material type sent is the category's id.
    val remote = recognitionRepository.recognizeImage(
        imageUrl = imageUrl,
        materialType = category.id,
        uploadSource = "android_app",
        token = token
    ).getOrThrow()
    return imageUrl to remote
}
