/*
 * Loads one history record's detail and then its note, and publishes each step as a copy of a
 * single HistoryDetailUiState through a StateFlow. loadDetail fetches the record from
 * HistoryRepository. On success it stores the detail and, if the record has a count-convert id
 * string, starts loadNote. loadNote reads the token from UserManager and asks NoteRepository for
 * the note. Both run in viewModelScope, so they are cancelled together with the ViewModel.
 */
package com.jason.aismartcount.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.HistoryRepository
import com.jason.aismartcount.data.repository.NoteRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HistoryDetailViewModel(
    private val historyRepository: HistoryRepository,
    private val noteRepository: NoteRepository,
    private val userManager: UserManager
) : ViewModel() {

    private val _uiState = MutableStateFlow(HistoryDetailUiState())
    val uiState: StateFlow<HistoryDetailUiState> = _uiState.asStateFlow()

    fun loadDetail(recordId: String) {
        viewModelScope.launch {
            Log.d("HistoryDetailViewModel", "[loadDetail] 开始加载，recordId=$recordId")
            // Clears any earlier error while the request runs; the detail and note from a previous
            // load stay until they are replaced.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            val result = historyRepository.getHistoryRecordDetail(recordId)
            result.fold(
                onSuccess = { detail ->
                    Log.d("HistoryDetailViewModel", "[loadDetail] 加载成功，detail.id=${detail?.id}, detail.countConvertId=${detail?.countConvertId}")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        detail = detail
                    )

                    val countConvertIdString = detail?.countConvertIdString
                    if (countConvertIdString != null) {
                        // 加载备注
                        Log.d("HistoryDetailViewModel", "[loadDetail] 开始加载备注，countConvertId=$countConvertIdString")
                        // The note loads in its own coroutine, so isLoading is already false and
                        // the detail is shown before the note arrives.
                        loadNote(countConvertIdString)
                    } else {
                        Log.w("HistoryDetailViewModel", "[loadDetail] countConvertId 为空，无法加载备注")
                    }
                },
                onFailure = { e ->
                    Log.e("HistoryDetailViewModel", "[loadDetail] 加载失败: ${e.message}", e)
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = e.message ?: "加载失败"
                    )
                }
            )
        }
    }

    private fun loadNote(countConvertId: String) {
        viewModelScope.launch {
            // 从 UserManager 获取 token
            val token = userManager.getToken() ?: return@launch  // 如果没有 token，直接返回

            val result = noteRepository.getNoteByCountConvertId(countConvertId, token)
            // Only a success changes the state; a failed note fetch, like a missing token, leaves
            // the note and the error as they were.
            result.onSuccess { note ->
                _uiState.value = _uiState.value.copy(note = note)
            }
        }
    }
}
