/*
 * The steps run in a fixed order: login check, detail fetch, cache canonicalization, image load,
 * category lookup, then delivery. Each failed step returns early through a report helper that is
 * given onError, so onSuccess is reached only when every step succeeds.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.HistoryRecord
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.toApiRecognitionResult
import com.jason.aismartcount.data.repository.HistoryRepository
import com.jason.aismartcount.data.repository.RecognitionRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Opens a history record as a recognition result: its detail from the server (dots and image URL),
 * the local edit cache moved under the record's canonical id, and the original image. Runs on its
 * own main-thread scope, since it starts from a click; every outcome goes to one callback.
 */
fun loadRecognitionDetail(
    record: HistoryRecord,
    materialCategories: List<MaterialCategory>,
    historyRepository: HistoryRepository,
    recognitionRepository: RecognitionRepository,
    recognitionCacheManager: RecognitionCacheManager,
    userManager: UserManager,
    context: Context,
    onStart: () -> Unit,
    onSuccess: (Bitmap, APIRecognitionResult, String, String, String, String?) -> Unit,
    onError: (String) -> Unit
) {
    // Called synchronously before the coroutine starts, so the caller can show progress before any
    // work begins.
    onStart()
    MainScope().launch {
        try {
            if (userManager.getToken() == null) return@launch reportNotLoggedIn(onError)
            // countConvertId is preferred as the lookup key; a record with id a and countConvertId
            // b is fetched as b.
            val detailResult = historyRepository.getHistoryRecordDetail(record.countConvertId ?: record.id)
            if (detailResult.isFailure) return@launch reportRecoveryFailureDetail(detailResult, onError)
            // A success that holds null is also treated as a failure.
            val detail = detailResult.getOrNull() ?: return@launch reportRecoveryFailed(onError)
            val canonicalId = detail.countConvertIdString ?: record.id
            val imageUrl = detail.imageUrl ?: record.imageUrl
            // This runs before the image load, so the cache is canonicalized even if the image
            // then fails to load.
            recognitionCacheManager.resolveAndCanonicalizeHistoryCache(canonicalId, record.countConvertId, imageUrl)
            val bitmap = imageUrl?.let { loadDetailImage(context, it) } ?: return@launch reportImageLoadFailure(onError)
            // If no category's id matches materialType, the record's materialName and the unit 根
            // are used instead.
            val category = materialCategories.firstOrNull { it.id == detail.materialType }
            deliverRecognitionDetail(
                onSuccess,
                bitmap,
                detail.toApiRecognitionResult(canonicalId),
                category?.name ?: record.materialName,
                category?.unit ?: "根",
                record,
                imageUrl
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not reported to onError as a load failure.
            throw e
        } catch (e: Exception) {
            reportLoadFailure(onError, e)
        }
    }
}
