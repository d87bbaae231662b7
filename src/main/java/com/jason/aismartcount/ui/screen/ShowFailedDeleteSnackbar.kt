/*
 * Shows a short snackbar whose fixed message embeds the failed count, suspending until the
 * snackbar is dismissed.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showFailedDeleteSnackbar(snackbarHostState: SnackbarHostState, failed: Int) {
    snackbarHostState.showSnackbar(
        "\u90e8\u5206\u5220\u9664\u5931\u8d25\uff1a${failed}\u6761\u8bb0\u5f55\u5220\u9664\u5931\u8d25",
        duration = SnackbarDuration.Short
    )
}
