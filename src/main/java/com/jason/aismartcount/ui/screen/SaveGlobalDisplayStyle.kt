/*
 * Persists an annotation style as the app's global display style, creating a new settings manager
 * on each call.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context

import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.model.AnnotationStyle

internal suspend fun saveGlobalDisplayStyle(context: Context, style: AnnotationStyle) {
    try {
        val settingsManager = AppSettingsManager(context)
        settingsManager.setGlobalDisplayStyle(style)
    } catch (e: Exception) {
        // 忽略保存失败
    }
}
