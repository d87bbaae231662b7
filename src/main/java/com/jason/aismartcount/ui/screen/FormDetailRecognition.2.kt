package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.PendingRegionBox
import com.jason.aismartcount.data.repository.RecognitionRepository
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Re-runs recognition for the detail screen with the chosen category. Returns silently when the
 * source URL, record id or image is missing; only a missing token shows an error.
 */
internal suspend fun formDetailRecognition(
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
    val sourceImageUrl = detailSourceImageUrl.value ?: return
    val token = userManager.getToken()
    if (token == null) {
        withContext(Dispatchers.Main) { FormDetailLoginRequired(detailErrorMessage) }
        return
    }
    // Falls back to the current result's countConvertId when no record id is stored.
    val recordId = detailRecordId.value.ifEmpty { null }
        ?: detailResult.value?.countConvertId?.toString()
    if (recordId.isNullOrBlank()) return
    val bitmap = detailImage.value ?: return
    // Filled in by the recognition step so the timeout and error handlers can see partial output
    val result = Ref.ObjectRef<APIRecognitionResult?>()
    // Prefer the loaded category list's name and unit; these feed the timeout and error handlers.
    val selectedName = materialCategories.value.firstOrNull { it.id == category.id }?.name ?: category.name
    val selectedUnit = materialCategories.value.firstOrNull { it.id == category.id }?.unit ?: category.unit

    withContext(Dispatchers.Main) { markReRecognizing(detailReRecognizing) }
    try {
        // Caps the whole recognition step at 15 seconds.
        withTimeout(15000L) {
            runFormDetailRecognition(
                context, recognitionRepository, sourceImageUrl, category, token, recordId, result, bitmap,
                recognitionCacheManager, materialCategories, detailPendingRegionBox, detailResult,
                detailMaterialName, detailMaterialUnit, detailErrorMessage
            )
        }
    } catch (e: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so this catch must come before
        // the rethrow below.
        withContext(Dispatchers.Main) {
            showFallbackOnTimeout(result, selectedName, selectedUnit, detailResult, detailMaterialName, detailMaterialUnit, detailErrorMessage)
        }
    } catch (error: CancellationException) {
        // Rethrow so that cancelling the caller still stops this work.
        throw error
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showFallbackOnError(result, e, selectedName, selectedUnit, detailResult, detailMaterialName, detailMaterialUnit, detailErrorMessage)
        }
    } finally {
        // NonCancellable makes sure the flag is cleared even after cancellation; immediate skips
        // redispatch when already on Main.
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            clearReRecognizing(detailReRecognizing)
        }
    }
}
