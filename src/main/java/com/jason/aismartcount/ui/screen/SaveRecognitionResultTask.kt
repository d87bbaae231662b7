/*
 * Writes the current recognition result, temporary masks and optional region box into the
 * recognition cache, then stores the display style when a record ID was given. The cache key falls
 * back from the record ID to the result's countConvertId, then to the cached entry with the newest
 * timestamp. Any exception is swallowed, so callers get no failure signal.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.DisplayStyle
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.RegionBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 保存识别结果任务
 *
 * 将识别结果和样式保存到缓存
 */
internal class SaveRecognitionResultTask(
    private val context: Context,
    private val recordId: String?,
    private val result: APIRecognitionResult?,
    private val styleToSave: DisplayStyle?,
    private val tempMaskPaths: MutableState<List<MaskPath>>,
    private val regionPreselectionMode: MutableState<RegionPreselectionMode>,
    private val regionBox: MutableState<RegionBox?>,
    private val hasStyleEdits: MutableState<Boolean>
) {
    /**
     * Cache calls run on the caller's coroutine context; only the flag reset switches to the main
     * dispatcher.
     */
    suspend operator fun invoke() {
        try {
            // 使用 RecognitionCacheManager 保存到缓存
            val cacheManager = RecognitionCacheManager(context)
            
            // 确定要保存到的 key
            val targetKey = recordId
                ?: result?.countConvertId
                // 如果没有可用的ID，使用缓存中时间戳最新的一条记录
                ?: cacheManager.getAllCache().entries
                    .maxByOrNull { it.value.timestamp }
                    ?.key

            // With no ID and an empty cache there is no key, so nothing is written.
            if (targetKey == null) {
                return
            }

            // 保存识别结果和遮罩
            val currentResult = result ?: return
            val maskPaths = tempMaskPaths.value
            // The region box is stored only when preselection is not OFF; otherwise null is stored
            // for it.
            val regionBoxToSave = if (regionPreselectionMode.value != RegionPreselectionMode.OFF) {
                regionBox.value
            } else null

            // The image URL already cached under the key is kept. Masks come from the current
            // temporary list.
            cacheManager.saveRecognitionResult(
                countConvertId = targetKey,
                result = currentResult,
                imageUrl = cacheManager.getAllCache()[targetKey]?.imageUrl,
                maskPaths = maskPaths,
                regionBox = regionBoxToSave
            )

            // The style is saved only for an explicit record ID, not for a fallback key. The
            // style-edit flag is cleared only after that update returns without throwing.
            if (recordId != null) {
                cacheManager.updateDisplayStyle(targetKey, styleToSave)
                withContext(Dispatchers.Main) {
                    hasStyleEdits.value = false
                }
            }

        } catch (e: Exception) {
            // 保存失败时静默忽略
        }
    }
}
