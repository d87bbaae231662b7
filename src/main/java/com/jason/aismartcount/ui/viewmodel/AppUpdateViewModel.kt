/*
 * Runs an app update check through the repository and publishes each stage on a StateFlow. A check
 * first clears the state. The repository result then either stores the data, with a prompt
 * decision from shouldPromptAppUpdate, or stores an error message. Unforced checks run once per
 * ViewModel instance. Dismissing hides the prompt unless the data is mandatory.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jason.aismartcount.data.repository.AppUpdateRepository
import com.jason.aismartcount.utils.shouldPromptAppUpdate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppUpdateViewModel(
    private val appUpdateRepository: AppUpdateRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(AppUpdateUiState())
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    /**
     * Only unforced checks set this, and forced checks ignore it, so force always allows another
     * check.
     */
    private var hasCheckedInThisSession = false

    /**
     * 检查应用更新
     * @param currentVersion 当前应用版本
     * @param force 是否强制检查（即使已经检查过）
     */
    fun checkUpdate(currentVersion: String, force: Boolean = false) {
        // A call while a check is still marked in progress is dropped, even a forced one.
        if (_uiState.value.isChecking) return

        if (force || !hasCheckedInThisSession) {
            if (!force) {
                hasCheckedInThisSession = true
            }

            viewModelScope.launch {
                // Earlier data, error and prompt are cleared so no stale result shows while
                // waiting.
                _uiState.value = _uiState.value.copy(
                    isChecking = true,
                    error = null,
                    updateData = null,
                    showUpdatePrompt = false
                )

                appUpdateRepository.checkAppUpdate(currentVersion)
                    .onSuccess { updateData ->
                        val shouldPrompt = shouldPromptAppUpdate(
                            currentVersion = currentVersion,
                            latestVersion = updateData.latestVersion,
                            needUpdate = updateData.needUpdate
                        )
                        // copy keeps error null, as cleared at the start of this check.
                        _uiState.value = _uiState.value.copy(
                            isChecking = false,
                            updateData = updateData,
                            showUpdatePrompt = shouldPrompt
                        )
                    }.onFailure { error ->
                        _uiState.value = _uiState.value.copy(
                            isChecking = false,
                            error = error.message ?: "检查更新失败"
                        )
                    }
            }
        }
    }

    /**
     * 清除错误信息
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * 关闭更新提示（强制更新时不允许关闭）
     */
    fun dismissUpdatePrompt() {
        val data = _uiState.value.updateData
        // A null updateData counts as not mandatory, so the prompt is hidden then.
        if (data?.mandatory == true) {
            return // 强制更新不允许关闭
        }
        _uiState.value = _uiState.value.copy(showUpdatePrompt = false)
    }
}
