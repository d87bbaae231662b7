/*
 * Publishes a post-processed visible total and region box to the UI state, but only while the
 * result on screen is still the one they were computed for.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.PendingRegionBox
import com.jason.aismartcount.data.model.RegionBox

private class PublishResultAndPostProcessUpdate(
    private val viewModel: CameraViewModel,
    private val result: APIRecognitionResult,
    private val regionBox: RegionBox,
    private val visibleTotal: Int
) {
    fun invoke() {
        val current = viewModel._uiState.value.recognitionResult
        // A different id, timestamp or material type means another result is now shown, so this
        // stale update is dropped.
        if (current?.countConvertId != result.countConvertId ||
            current?.timestamp != result.timestamp ||
            current?.materialType != result.materialType) {
            return
        }
        // 只有当当前结果的 dots 没变时才写入（避免复用实例时覆盖直入正确值）
        val dotsUnchanged = current?.dots == result.dots
        viewModel._uiState.value = viewModel._uiState.value.copy(
            recognitionResult = if (dotsUnchanged) current?.copy(totalCount = visibleTotal) else current,
            pendingRegionBox = PendingRegionBox(
                token = (viewModel._uiState.value.pendingRegionBox?.token ?: 0L) + 1L,
                regionBox = regionBox
            )
        )
    }
}
