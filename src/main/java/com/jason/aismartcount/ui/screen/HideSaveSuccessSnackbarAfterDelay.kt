/*
 * Suspends three seconds, then hides the save-success snackbar by setting its state flag to false.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun hideSaveSuccessSnackbarAfterDelay(showSaveSuccessSnackbar: MutableState<Boolean>) {
    delay(3000)
    showSaveSuccessSnackbar.value = false
}
