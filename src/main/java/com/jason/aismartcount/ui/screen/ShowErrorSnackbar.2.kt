package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * Shows the error text unchanged and suspends until the snackbar goes away.
 */
internal suspend fun showErrorSnackbar(snackbarHostState: SnackbarHostState, error: String) {
    snackbarHostState.showSnackbar(
        error,
        duration = SnackbarDuration.Short
    )
}
