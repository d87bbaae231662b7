/*
 * Loads the mask-pen paths for a history detail from the recognition cache. It reads the primary
 * key first and tries the fallback key only when the primary yields nothing. When the fallback has
 * paths, the whole cached entry is re-saved under the primary key with those paths, so later loads
 * find them there. Any exception is logged and becomes an empty list.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.util.Log
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.model.HistoryDetailData
import com.jason.aismartcount.data.model.MaskPath

/**
 * 加载遮盖笔路径，支持新旧 cacheKey 自动转换
 */
internal suspend fun loadMaskPaths(
    context: Context,
    primaryCacheKey: String,
    fallbackCacheKey: String?,
    detail: HistoryDetailData
): List<MaskPath> {
    return try {
        val cacheManager = RecognitionCacheManager(context)
        // 尝试先用新 key 获取路径
        var maskPaths = cacheManager.getMaskPaths(primaryCacheKey)
        Log.d("HistoryDetailScreen", "[加载遮盖笔] 使用 primaryCacheKey=$primaryCacheKey 获取到 paths=${maskPaths.size}")

        // 如果拿不到，尝试用 fallback key
        if (maskPaths.isEmpty() && !fallbackCacheKey.isNullOrEmpty() && fallbackCacheKey != primaryCacheKey) {
            Log.d("HistoryDetailScreen", "[加载遮盖笔] primaryCacheKey 未找到，尝试使用 fallbackCacheKey=$fallbackCacheKey")
            // Reached only when the primary lookup was empty and the fallback is non-null,
            // non-empty and different from the primary key, so the same key is never queried
            // twice.
            maskPaths = cacheManager.getMaskPaths(fallbackCacheKey)
            Log.d("HistoryDetailScreen", "[加载遮盖笔] 使用 fallbackCacheKey=$fallbackCacheKey 获取到 paths=${maskPaths.size}")

            // 如果 fallback 有值，就把这份路径迁移到新 key（后续只用新 key）
            if (maskPaths.isNotEmpty() && !fallbackCacheKey.isNullOrEmpty()) {
                Log.d("HistoryDetailScreen", "[加载遮盖笔] 找到路径，迁移到 primaryCacheKey=$primaryCacheKey")
                // Migration needs the full cached entry (result, image URL, region box), not just
                // the paths; if no entry exists under the fallback key, the paths are still
                // returned but nothing is migrated.
                val cacheItem = cacheManager.getAllCache()[fallbackCacheKey]
                if (cacheItem != null) {
                    cacheManager.saveRecognitionResult(
                        primaryCacheKey,
                        cacheItem.result,
                        cacheItem.imageUrl,
                        maskPaths,
                        cacheItem.regionBox
                    )
                    Log.d("HistoryDetailScreen", "[加载遮盖笔] 迁移完成，primaryCacheKey=$primaryCacheKey")
                }
            }
        }

        if (maskPaths.isEmpty()) {
            Log.w("HistoryDetailScreen", "[加载遮盖笔] 路径为空，primaryCacheKey=$primaryCacheKey, fallbackCacheKey=$fallbackCacheKey, detail.id=${detail.id}")
        } else {
            Log.d("HistoryDetailScreen", "[加载遮盖笔] 成功加载，paths=${maskPaths.size}")
        }
        maskPaths
    } catch (e: Exception) {
        Log.e("HistoryDetailScreen", "[加载遮盖笔] 失败: ${e.message}", e)
        e.printStackTrace()
        emptyList()
    }
}
