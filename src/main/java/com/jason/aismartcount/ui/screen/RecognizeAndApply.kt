/*
 * Runs one image recognition, stamps the result with cidForCache, resolves a region box, caches
 * the result with that box, derives the visible count and hands everything to applyReRecognize on
 * the main thread. A failed recognition only sets errorMessage through showRecognitionError and
 * then stops. The box is resolved before caching, counting and the server count sync, because all
 * three take it as input. The Compose states and viewModel are touched only inside
 * withContext(Dispatchers.Main) blocks.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.PendingRegionBox
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.data.repository.RecognitionRepository
import com.jason.aismartcount.ui.viewmodel.HistoryViewModel
import com.jason.aismartcount.utils.VisibleCountCalculator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 仅调用 [RecognitionRepository.recognizeImage] 一次；缓存识别结果，计算可见数量，并在主线程更新详情状态。
 */
internal suspend fun recognizeAndApply(
    context: Context,
    recognitionRepository: RecognitionRepository,
    imageUrl: String,
    materialCategory: MaterialCategory,
    token: String,
    cidForCache: String,
    decryptedFallback: Ref.ObjectRef<APIRecognitionResult?>,
    bitmap: Bitmap,
    recognitionCacheManager: RecognitionCacheManager,
    materialCategories: MutableState<List<MaterialCategory>>,
    viewModel: HistoryViewModel,
    pendingRegionBox: MutableState<PendingRegionBox?>,
    result: MutableState<APIRecognitionResult?>,
    currentMaterialName: MutableState<String>,
    currentMaterialUnit: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    val settingsManager = AppSettingsManager(context)

    val recognition =
        recognitionRepository.recognizeImage(
            imageUrl,
            materialCategory.id,
            "android_app",
            token,
            cidForCache
        )

    val error = recognition.exceptionOrNull()
    if (error != null) {
        withContext(Dispatchers.Main) {
            showRecognitionError(error, errorMessage)
        }
        return
    }

    var decResult = recognition.getOrThrow()

    // 取框用的 countConvertId：服务端非空值优先，否则用 cidForCache；结果本身统一使用 cidForCache
    val serverConvertId = decResult.countConvertId?.takeIf { it.isNotBlank() }
    val resolvedConvertId = serverConvertId ?: cidForCache
    // Example: if the server returns id "a7" and cidForCache is "c1", boxes are fetched with "a7"
    // but the stored and returned result carries "c1". A blank server id makes both steps use
    // "c1".
    if (decResult.countConvertId != cidForCache) {
        decResult = decResult.copy(countConvertId = cidForCache)
    }
    // The result reaches the caller before box lookup and caching, so it is set even if a later
    // step throws.
    decryptedFallback.element = decResult

    val effectiveBox: RegionBox? =
        if (settingsManager.getRegionPreselectionMode() == RegionPreselectionMode.OFF) {
            null
        } else {
            val imageWidth = bitmap.width.toFloat()
            val imageHeight = bitmap.height.toFloat()
            val regionBox = recognitionRepository.fetchBoxDataForUI(
                imageUrl, bitmap.width, bitmap.height, token, resolvedConvertId
            )
            // 服务端 id 取不到框时，再用 cidForCache 取一次
            val fallbackBox = if (regionBox == null && resolvedConvertId != cidForCache) {
                recognitionRepository.fetchBoxDataForUI(
                    imageUrl, bitmap.width, bitmap.height, token, cidForCache
                )
            } else {
                null
            }
            // In any mode other than OFF the box is never null, because it falls back to the whole
            // bitmap.
            regionBox ?: fallbackBox ?: RegionBox.fullImage(imageWidth, imageHeight)
        }

    recognitionCacheManager.saveRecognitionResult(cidForCache, decResult, imageUrl, regionBox = effectiveBox)

    val maskPaths = recognitionCacheManager.getMaskPaths(cidForCache)
    // The mode is read again here, and the same value feeds both the local count and the server
    // sync.
    val preset = settingsManager.getRegionPreselectionMode()
    val effectiveCount = VisibleCountCalculator.visibleCount(
        decResult.dots,
        preset,
        effectiveBox,
        maskPaths
    )
    recognitionRepository.syncServerCountWithVisibleDots(
        cidForCache, decResult.dots, preset, effectiveBox, maskPaths, token
    )
    // countedResult carries the visible count, while the unmodified decResult is also passed on.
    val countedResult = decResult.copy(totalCount = effectiveCount)

    // Name and unit come from the matching entry in the current category list when one exists,
    // otherwise from the category passed in.
    val categoryFromState = materialCategories.value.firstOrNull { it.id == materialCategory.id }
    val categoryName = categoryFromState?.name ?: materialCategory.name
    val categoryUnit = categoryFromState?.unit ?: materialCategory.unit

    withContext(Dispatchers.Main) {
        applyReRecognize(
            effectiveBox, countedResult, categoryName, categoryUnit, viewModel,
            cidForCache, effectiveCount, decResult, pendingRegionBox,
            result, currentMaterialName, currentMaterialUnit
        )
    }
}
