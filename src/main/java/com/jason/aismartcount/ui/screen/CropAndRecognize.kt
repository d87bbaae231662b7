/*
 * Crops the region under a RegionBox out of the bitmap, uploads the crop and runs recognition on
 * it under the original image's countConvertId. When that id is present, it also saves the result
 * to the local cache and sends the new dot count to the backend. The isCropping flag stays true
 * for the whole run and is cleared in finally. On success, resetAfterCrop swaps the shared editing
 * state to the new image on the Main dispatcher. On any failure, the error goes to the save-error
 * snackbar instead.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.data.model.toDisplayStyle
import com.jason.aismartcount.data.repository.RecognitionRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cropAndRecognize(
    box: RegionBox,
    bitmap: Bitmap,
    userManager: UserManager,
    recognitionRepository: RecognitionRepository,
    countConvertId: String?,
    result: APIRecognitionResult?,
    category: MaterialCategory,
    isCropping: MutableState<Boolean>,
    context: Context,
    annotationStyle: MutableState<AnnotationStyle>,
    onCropRecognized: (Bitmap, String, APIRecognitionResult, MaterialCategory) -> Unit,
    dots: MutableState<List<Dot>>,
    originalDots: MutableState<List<Dot>>,
    maskPaths: MutableState<List<MaskPath>>,
    tempMaskPaths: MutableState<List<MaskPath>>,
    regionBox: MutableState<RegionBox?>,
    initialRegionBox: MutableState<RegionBox?>,
    regionPreselectionMode: MutableState<RegionPreselectionMode>,
    cropBox: MutableState<RegionBox?>,
    isCropMode: MutableState<Boolean>,
    isMaskMode: MutableState<Boolean>,
    showMaskConfig: MutableState<Boolean>,
    zoom: MutableState<Float>,
    offset: MutableState<Offset>,
    saveErrorMessage: MutableState<String?>,
    showSaveErrorSnackbar: MutableState<Boolean>
) {
    isCropping.value = true
    try {
        // Clamping keeps createBitmap inside the bitmap: for a 100x80 bitmap and a box at x=-5
        // with width 120, x becomes 0 and w becomes coerceIn(1, 100) = 100.
        val x = box.x.toInt().coerceIn(0, bitmap.width - 1)
        val y = box.y.toInt().coerceIn(0, bitmap.height - 1)
        val w = box.width.toInt().coerceIn(1, bitmap.width - x)
        val h = box.height.toInt().coerceIn(1, bitmap.height - y)

        // 1. 裁剪选区
        val cropped = Bitmap.createBitmap(bitmap, x, y, w, h)

        // 2. 上传裁剪后的图片
        val token = userManager.getToken() ?: throw IllegalStateException("请先登录")

        // getOrThrow turns a failed Result into an exception. The returned bitmap, not the local
        // crop, is what resetAfterCrop later shows.
        val (uploadedImagePath, uploadedBitmap) = recognitionRepository.uploadImage(cropped, alreadyCompressed = false).getOrThrow()

        // 发起对裁剪图的识别
        // 传递原图的 countConvertId，保持与原图关联
        val convertIdToUse = countConvertId ?: result?.countConvertId
        val cropResultInitial = recognitionRepository.recognizeImage(
            imageUrl = uploadedImagePath,
            materialType = category.id,
            uploadSource = "android_app",
            token = token,
            countConvertId = convertIdToUse
        ).getOrThrow()

        // 确保返回的结果包含与原图相同的 countConvertId
        val finalCountId = convertIdToUse ?: cropResultInitial.countConvertId
        // The recognized result is rewritten only when its id differs from the one chosen, so the
        // cache key and the count update match the original.
        val cropResult = if (!finalCountId.isNullOrBlank() && cropResultInitial.countConvertId != finalCountId) {
            cropResultInitial.copy(countConvertId = finalCountId)
        } else {
            cropResultInitial
        }

        // A null or blank id skips both the cache save and the count update, while the UI still
        // switches to the crop.
        if (!finalCountId.isNullOrBlank()) {
            val cacheManager = RecognitionCacheManager(context)
            cacheManager.saveCompleteEdit(
                countConvertId = finalCountId,
                result = cropResult,
                editedDots = cropResult.dots,
                imageUrl = uploadedImagePath,
                maskPaths = emptyList(), // 裁剪识别后的标注、掩码状态
                regionBox = null,
                displayStyle = annotationStyle.value.toDisplayStyle(includeRadius = true),
            )

            // 调用后端更新计数
            recognitionRepository.updateCount(
                id = finalCountId,
                circles = cropResult.dots.size,
                token = token
            )
        }

        // Compose state and the callback are updated on the Main dispatcher, since this function
        // may run off the main thread.
        withContext(Dispatchers.Main) {
            resetAfterCrop(
                merged = cropResult,
                onCropRecognized = onCropRecognized,
                uploadedBitmap = uploadedBitmap,
                uploadedUrl = uploadedImagePath,
                category = category,
                dots = dots,
                originalDots = originalDots,
                maskPaths = maskPaths,
                tempMaskPaths = tempMaskPaths,
                regionBox = regionBox,
                initialRegionBox = initialRegionBox,
                regionPreselectionMode = regionPreselectionMode,
                cropBox = cropBox,
                isCropMode = isCropMode,
                isMaskMode = isMaskMode,
                showMaskConfig = showMaskConfig,
                zoom = zoom,
                offset = offset
            )
        }

    } catch (e: Exception) {
        // The error display also runs on Main because it writes Compose state.
        withContext(Dispatchers.Main) {
            showSaveError(e, saveErrorMessage, showSaveErrorSnackbar)
        }
    } finally {
        // finally clears the flag on both the success and the error path.
        isCropping.value = false
    }
}
