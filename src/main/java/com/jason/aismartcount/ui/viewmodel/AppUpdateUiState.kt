/*
 * Immutable snapshot of an update check: progress flag, error text, fetched data, prompt
 * visibility.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.data.model.AppUpdateData

data class AppUpdateUiState(
    val isChecking: Boolean = false,
    val error: String? = null,
    val updateData: AppUpdateData? = null,
    val showUpdatePrompt: Boolean = false
)
