/*
 * Suspending call that turns the example-image setting off in the app settings manager.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.manager.AppSettingsManager

suspend fun disableExampleImage(appSettingsManager: AppSettingsManager) {
    appSettingsManager.setExampleImageEnabled(false)
}
