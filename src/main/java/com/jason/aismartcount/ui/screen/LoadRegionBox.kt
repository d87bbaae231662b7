/*
 * Reloads only the region box from the recognition cache and writes it, constrained to the given
 * size, into both the current and initial box states on the main thread.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.RegionBox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 单独加载区域框
 */
internal suspend fun loadRegionBox(
    context: Context,
    cacheKey: String,
    result: APIRecognitionResult,
    w: Float,
    h: Float,
    regionBox: MutableState<RegionBox?>,
    initialRegionBox: MutableState<RegionBox?>
) {
    try {
        val cacheManager = RecognitionCacheManager(context)
        // The box stored under cacheKey wins. The countConvertId key is tried only when that
        // lookup returns null and the id is non-empty.
        val cachedRegionBox = cacheManager.getRegionBox(cacheKey)
            ?: result.countConvertId
                ?.takeIf(String::isNotEmpty)
                ?.let { cacheManager.getRegionBox(it) }

        withContext(Dispatchers.Main) {
            if (cachedRegionBox != null) {
                // Both states receive the same constrained box, so the current box starts equal to
                // its initial value.
                val constrained = cachedRegionBox.constrained(w, h, 80f, 0f)
                regionBox.value = constrained
                initialRegionBox.value = constrained
            } else {
                // A miss on both keys clears any box already shown.
                regionBox.value = null
                initialRegionBox.value = null
            }
        }
    } catch (_: Exception) {
        // 加载失败时不修改区域框
    }
}
