package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Auto-dismiss the save-error snackbar a few seconds after it appears.
 */
internal suspend fun hideSaveErrorSnackbarAfterDelay(showSaveErrorSnackbar: MutableState<Boolean>) {
    // Hides after 3000 ms no matter what happened in between.
    delay(3000)
    showSaveErrorSnackbar.value = false
}
