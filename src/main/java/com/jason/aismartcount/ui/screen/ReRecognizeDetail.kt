/*
 * Re-runs recognition of the record open in the detail view using a newly chosen material
 * category, and writes every outcome into the Compose states the caller passes in. A missing image
 * URL, record id or bitmap ends the call silently, while a missing token shows a login prompt
 * instead. The work runs in recognizeAndApply under a 15-second timeout while a busy flag is
 * raised, and finally lowers that flag on every path. After a timeout or failure, any result
 * already placed in the shared Ref is still shown.
 */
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
import com.jason.aismartcount.ui.viewmodel.HistoryViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

internal suspend fun reRecognizeDetail(
    userManager: UserManager,
    category: MaterialCategory,
    detailSourceImageUrlState: MutableState<String?>,
    detailErrorMessageState: MutableState<String?>,
    detailRecordIdState: MutableState<String?>,
    detailResultState: MutableState<APIRecognitionResult?>,
    detailImageState: MutableState<Bitmap?>,
    materialCategoriesState: MutableState<List<MaterialCategory>>,
    detailReRecognizingState: MutableState<Boolean>,
    context: Context,
    recognitionRepository: RecognitionRepository,
    recognitionCacheManager: RecognitionCacheManager,
    viewModel: HistoryViewModel,
    detailPendingRegionBoxState: MutableState<PendingRegionBox?>,
    detailMaterialNameState: MutableState<String>,
    detailMaterialUnitState: MutableState<String>
) {
    val sourceImageUrl = detailSourceImageUrlState.value ?: return
    val token = userManager.getToken() ?: run {
        withContext(Dispatchers.Main) { detailErrorMessageState.value = "请先登录" }
        return
    }
    // The stored record id wins and the current result's countConvertId is the fallback; a null or
    // blank id ends the call before the busy flag is set.
    val recordId = detailRecordIdState.value
        ?: detailResultState.value?.countConvertId
    if (recordId.isNullOrBlank()) return
    val bitmap = detailImageState.value ?: return

    // Set by the recognition step so that a later timeout or failure can still apply it
    val recognized = Ref.ObjectRef<APIRecognitionResult?>()
    // Name and unit come from the category list entry with the same id, falling back to the passed
    // category. They are resolved before the timeout so both catch blocks can apply them with a
    // partial result.
    val materialName =
        materialCategoriesState.value.firstOrNull { it.id == category.id }?.name ?: category.name
    val materialUnit =
        materialCategoriesState.value.firstOrNull { it.id == category.id }?.unit ?: category.unit

    withContext(Dispatchers.Main) { detailReRecognizingState.value = true }
    try {
        withTimeout(15_000L) {
            // Recognition, region box, cache, visible count, server sync, then the detail and the
            // history row take the new result.
            recognizeAndApply(
                context, recognitionRepository, sourceImageUrl, category, token, recordId, recognized, bitmap,
                recognitionCacheManager, materialCategoriesState, viewModel, detailPendingRegionBoxState,
                detailResultState, detailMaterialNameState, detailMaterialUnitState, detailErrorMessageState
            )
        }
    } catch (_: TimeoutCancellationException) {
        withContext(Dispatchers.Main) {
            val partial = recognized.element
            if (partial != null) {
                detailResultState.value = partial
                detailMaterialNameState.value = materialName
                detailMaterialUnitState.value = materialUnit
            } else {
                detailErrorMessageState.value = "重新识别超时"
            }
        }
    } catch (e: CancellationException) {
        // Other cancellation is rethrown so the caller stops. The timeout clause sits above this
        // one because TimeoutCancellationException is a subclass and would otherwise be rethrown
        // too.
        throw e
    } catch (e: Exception) {
        // Any other exception becomes either the partial result or an error message and is not
        // propagated.
        withContext(Dispatchers.Main) {
            val partial = recognized.element
            if (partial != null) {
                detailResultState.value = partial
                detailMaterialNameState.value = materialName
                detailMaterialUnitState.value = materialUnit
            } else {
                detailErrorMessageState.value = "重新识别失败: ${e.message ?: "未知错误"}"
            }
        }
    } finally {
        // Always clear the busy flag, even when the coroutine was cancelled
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            // Main.immediate runs the write in place when the code is already on the main thread.
            detailReRecognizingState.value = false
        }
    }
}
