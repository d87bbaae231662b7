/*
 * Shows an error message in a short snackbar, either through a suspend function object or through
 * a plain suspend function.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ShowErrorSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val error: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so the caller waits
        // for it.
        snackbarHostState.showSnackbar(
            message = error,
            duration = SnackbarDuration.Short
        )
    }
}

internal suspend fun showErrorSnackbar(snackbarHostState: SnackbarHostState, error: String) {
    snackbarHostState.showSnackbar(
        error,
        duration = SnackbarDuration.Short
    )
}
