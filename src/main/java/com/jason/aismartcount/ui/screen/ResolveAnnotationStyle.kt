/*
 * Chooses the annotation style for a history detail. It first looks for a per-recognition style
 * cached under the detail id, then under countConvertId, then the global setting, and finally uses
 * the supplied default.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.HistoryDetailData
import com.jason.aismartcount.data.model.toAnnotationStyle

/**
 * 解析批注样式优先级：单次识别结果 > 全局默认 > 传入的 fallback
 */
internal suspend fun resolveAnnotationStyle(
    context: Context,
    detail: HistoryDetailData,
    default: AnnotationStyle
): AnnotationStyle {
    val cacheManager = RecognitionCacheManager(context)
    val detailCacheKey = detail.id.toString()
    val countConvertIdKey = detail.countConvertId
    
    // 优先级1：单次识别结果（使用 detail.id 或 countConvertId）
    var displayStyle = cacheManager.getDisplayStyle(detailCacheKey)
    if (displayStyle == null && countConvertIdKey != null) {
        displayStyle = cacheManager.getDisplayStyle(countConvertIdKey)
    }
    
    // 优先级2：全局生成偏好
    val settingsManager = AppSettingsManager(context)
    // The global style is read even when a per-detail style was already found; in that case it is
    // simply ignored.
    val globalStyle = settingsManager.getGlobalDisplayStyle()
    
    // 优先级3：使用传入的 fallback（默认节点）
    val resolvedStyle = displayStyle ?: globalStyle
    // If neither the cache nor the global setting yields a style, default is returned unchanged;
    // otherwise the conversion also receives default as its base.
    return resolvedStyle?.toAnnotationStyle(default) ?: default
}
