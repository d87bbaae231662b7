/*
 * Finishes an example-image recognition: it waits for the display bitmap, optionally fetches a
 * region box sized to that bitmap, recounts only the visible dots, syncs that count through the
 * repository, and then publishes the adjusted result and bitmap to the view model's UI state.
 */
package com.jason.aismartcount.ui.viewmodel

import android.graphics.Bitmap
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.utils.VisibleCountCalculator
import kotlinx.coroutines.Deferred

private class ExampleImageResultUpdate(
    private val viewModel: CameraViewModel,
    private val imageUrl: String,
    private val result: APIRecognitionResult,
    private val token: String,
    private val displayImageDeferred: Deferred<Bitmap?>
) {
    suspend fun invoke() {
        val displayBitmap = displayImageDeferred.await()
        val regionMode = viewModel.appSettingsManager.getRegionPreselectionMode()
        // The box needs real pixel dimensions, so it is fetched only when the bitmap arrived and
        // preselection is not OFF; otherwise it stays null.
        val regionBox = if (displayBitmap != null && regionMode != RegionPreselectionMode.OFF) {
            viewModel.recognitionRepository.fetchBoxDataForUI(
                imageUrl = imageUrl,
                imageWidth = displayBitmap.width,
                imageHeight = displayBitmap.height,
                token = token,
                countConvertId = result.countConvertId
            )
        } else null
        // Without a countConvertId, nothing is cached or synced and the result is shown with its
        // original total.
        val finalResult = result.countConvertId?.let { id ->
            viewModel.cacheManager?.let { cache ->
                cache.saveRecognitionResult(id, result, imageUrl, regionBox = regionBox)
                val maskPaths = cache.getMaskPaths(id)
                val visibleCount = VisibleCountCalculator.visibleCount(result.dots, regionMode, regionBox, maskPaths)
                viewModel.recognitionRepository.syncServerCountWithVisibleDots(id, result.dots, regionMode, regionBox, maskPaths, token)
                result.copy(totalCount = visibleCount)
            } ?: run {
                // With no cache, the visible count is computed and synced with no mask paths.
                val visibleCount = VisibleCountCalculator.visibleCount(result.dots, regionMode, regionBox, emptyList())
                viewModel.recognitionRepository.syncServerCountWithVisibleDots(id, result.dots, regionMode, regionBox, emptyList(), token)
                result.copy(totalCount = visibleCount)
            }
        } ?: result
        // The bitmap is written even when it is null, so it replaces any earlier image.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            recognitionResult = finalResult,
            originalImageBitmap = displayBitmap
        )
    }
}
