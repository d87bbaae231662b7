/*
 * Re-runs recognition for the image shown in a form's detail view and writes the outcome into
 * Compose state. reRecognizeFormDetail checks the token, record id and bitmap, then sets the busy
 * flag. It runs runFormDetailRecognition under a 15-second timeout and maps a timeout or failure
 * to fallback display, clearing the flag afterwards. runFormDetailRecognition calls the
 * recognition service, keys the result to the local id, and picks a region box according to the
 * preselection setting. It then caches the result, recounts the visible dots, syncs that count to
 * the server and publishes the result on the main thread. The shared Ref carries partial output
 * from the inner call back to the outer handlers.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.PendingRegionBox
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.data.repository.RecognitionRepository
import com.jason.aismartcount.utils.VisibleCountCalculator

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * All network and cache work runs on the caller's dispatcher, and only the final state writes
 * switch to Main; a failed recognition call ends here before anything is cached.
 */
internal suspend fun runFormDetailRecognition(
    context: Context,
    recognitionRepository: RecognitionRepository,
    url: String,
    category: MaterialCategory,
    token: String,
    cid: String,
    decryptedFallback: Ref.ObjectRef<APIRecognitionResult?>,
    bitmap: Bitmap,
    recognitionCacheManager: RecognitionCacheManager,
    materialCategoriesState: MutableState<List<MaterialCategory>>,
    detailPendingRegionBoxState: MutableState<PendingRegionBox?>,
    detailResultState: MutableState<APIRecognitionResult?>,
    detailMaterialNameState: MutableState<String>,
    detailMaterialUnitState: MutableState<String>,
    detailErrorMessageState: MutableState<String>
) {
    val appSettingsManager = AppSettingsManager(context)
    val rawResult = recognitionRepository.recognizeImage(
        imageUrl = url,
        materialType = category.id,
        uploadSource = "android_app",
        token = token,
        countConvertId = cid
    )
    // On failure only the error line is set and the function returns, so decryptedFallback stays
    // unset and the caller's handlers get no partial result.
    rawResult.onFailure { e ->
        withContext(Dispatchers.Main) {
            showDetailError(e, detailErrorMessageState)
        }
        return
    }
    val raw = rawResult.getOrThrow()
    // The result is keyed to the local id. For example, if the server returns id "s1" for local
    // "c7", the copy carries "c7", so the cache and UI match the record being viewed.
    val normalized = if (raw.countConvertId != cid) {
        raw.copy(countConvertId = cid)
    } else {
        raw
    }
    // Set before the slower box fetch, so if the timeout fires later the outer handler can still
    // show this result.
    decryptedFallback.element = normalized
    // A null or blank server id falls back to the local cid, and then no second box lookup is
    // made.
    val serverCountConvertId = raw.countConvertId?.takeIf { it.isNotBlank() } ?: cid
    val regionPreselectionMode = appSettingsManager.getRegionPreselectionMode()
    // With preselection OFF no box is used at all; otherwise the chain below never yields null,
    // because the whole-image box is the last resort.
    val preloadedBoxData = if (regionPreselectionMode == RegionPreselectionMode.OFF) {
        null
    } else {
        val metadata =
            recognitionRepository.fetchBoxDataForUI(
                imageUrl = url,
                imageWidth = bitmap.width,
                imageHeight = bitmap.height,
                token = token,
                countConvertId = serverCountConvertId
            )
        // Retry with the local id when the server id differs, then fall back to the whole image
        metadata
            ?: (if (serverCountConvertId != cid)
                recognitionRepository.fetchBoxDataForUI(
                    imageUrl = url,
                    imageWidth = bitmap.width,
                    imageHeight = bitmap.height,
                    token = token,
                    countConvertId = cid
                ) else null)
            ?: RegionBox.fullImage(bitmap.width.toFloat(), bitmap.height.toFloat())
    }
    // Cached under the local cid together with the chosen box, which is null when preselection is
    // OFF.
    recognitionCacheManager.saveRecognitionResult(
        countConvertId = cid,
        result = normalized,
        imageUrl = url,
        regionBox = preloadedBoxData
    )

    val maskPaths = recognitionCacheManager.getMaskPaths(cid)
    // The setting is read again here, and this second value, not the one that chose the box,
    // drives both the count and the server sync.
    val visibleCountMode = appSettingsManager.getRegionPreselectionMode()
    val visibleCount = VisibleCountCalculator.visibleCount(
        dots = normalized.dots,
        mode = visibleCountMode,
        regionBox = preloadedBoxData,
        maskPaths = maskPaths
    )
    recognitionRepository.syncServerCountWithVisibleDots(
        cid,
        normalized.dots,
        visibleCountMode,
        preloadedBoxData,
        maskPaths,
        token
    )
    // Only the total is replaced. For example, 40 dots with 32 counted as visible gives totalCount
    // 32, while the dots list keeps all 40.
    val rebuiltResult = normalized.copy(totalCount = visibleCount)

    // The current category list takes precedence; the passed category's own name and unit apply
    // only when its id is absent from the list.
    val materialName =
        materialCategoriesState.value.find { material -> material.id == category.id }?.name
            ?: category.name
    val materialUnit =
        materialCategoriesState.value.find { material -> material.id == category.id }?.unit
            ?: category.unit

    // Compose state is written only on the main thread.
    withContext(Dispatchers.Main) {
        applyRecognitionResult(
            preloadedBoxData, rebuiltResult, materialName, materialUnit,
            detailPendingRegionBoxState, detailResultState, detailMaterialNameState, detailMaterialUnitState
        )
    }
}

/** The form detail's error line takes the failure's message, or a fixed text without one. */
internal fun showDetailError(e: Throwable, detailErrorMessage: MutableState<String>) {
    detailErrorMessage.value = e.message ?: "再次识别失败"
}

internal suspend fun reRecognizeFormDetail(
    userManager: UserManager,
    category: MaterialCategory,
    detailSourceImageUrl: MutableState<String?>,
    detailErrorMessage: MutableState<String>,
    detailRecordId: MutableState<String>,
    detailResult: MutableState<APIRecognitionResult?>,
    detailImage: MutableState<Bitmap?>,
    materialCategories: MutableState<List<MaterialCategory>>,
    detailReRecognizing: MutableState<Boolean>,
    context: Context,
    recognitionRepository: RecognitionRepository,
    recognitionCacheManager: RecognitionCacheManager,
    detailPendingRegionBox: MutableState<PendingRegionBox?>,
    detailMaterialName: MutableState<String>,
    detailMaterialUnit: MutableState<String>
) {
    // A missing source URL, record id or bitmap returns silently; only a missing token shows a
    // message.
    val sourceImageUrl = detailSourceImageUrl.value ?: return
    val token = userManager.getToken()
    if (token == null) {
        withContext(Dispatchers.Main) { showFormDetailLoginRequired(detailErrorMessage) }
        return
    }
    // An empty stored record id falls back to the id carried by the current result.
    val recordId = detailRecordId.value.ifEmpty { null }
        ?: detailResult.value?.countConvertId
    if (recordId.isNullOrBlank()) return
    val bitmap = detailImage.value ?: return
    // Filled in by the recognition step so the timeout and error handlers can see partial output
    val result = Ref.ObjectRef<APIRecognitionResult?>()
    val selectedName = materialCategories.value.firstOrNull { it.id == category.id }?.name ?: category.name
    val selectedUnit = materialCategories.value.firstOrNull { it.id == category.id }?.unit ?: category.unit

    // The flag is set before the try, so the finally block always pairs with it.
    withContext(Dispatchers.Main) { markReRecognizing(detailReRecognizing) }
    try {
        // The 15-second limit covers every network call inside, including the box retries and the
        // count sync.
        withTimeout(15000L) {
            runFormDetailRecognition(
                context, recognitionRepository, sourceImageUrl, category, token, recordId, result, bitmap,
                recognitionCacheManager, materialCategories, detailPendingRegionBox, detailResult,
                detailMaterialName, detailMaterialUnit, detailErrorMessage
            )
        }
    } catch (_: TimeoutCancellationException) {
        withContext(Dispatchers.Main) {
            showFallbackOnTimeout(result, selectedName, selectedUnit, detailResult, detailMaterialName, detailMaterialUnit, detailErrorMessage)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showFallbackOnError(result, e, selectedName, selectedUnit, detailResult, detailMaterialName, detailMaterialUnit, detailErrorMessage)
        }
    } finally {
        // NonCancellable lets the flag reset even after cancellation, and immediate skips a
        // redispatch when already on Main.
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            clearReRecognizing(detailReRecognizing)
        }
    }
}
