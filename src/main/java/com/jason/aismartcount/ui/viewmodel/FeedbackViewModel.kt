/*
 * Holds the feedback form in a single StateFlow, and every edit replaces the state with a modified
 * copy. submit sends the trimmed text and the images to FeedbackRepository in viewModelScope. On
 * success the form resets to a fresh state marked as submitted. On failure the input is kept and
 * the error message is recorded.
 */
package com.jason.aismartcount.ui.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jason.aismartcount.data.repository.FeedbackRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 意见反馈：编辑文字与图片，提交时仓库先逐张上传图片再提交反馈。 */
class FeedbackViewModel(private val repository: FeedbackRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(FeedbackUiState())
    val uiState: StateFlow<FeedbackUiState> = _uiState.asStateFlow()

    fun updateContent(content: String) {
        _uiState.value = _uiState.value.copy(content = content)
    }

    fun addImage(bitmap: Bitmap) {
        _uiState.value = _uiState.value.copy(images = _uiState.value.images + bitmap)
    }

    fun removeImage(index: Int) {
        // Keeps every image whose position differs from index, so an out-of-range index leaves the
        // list unchanged.
        _uiState.value = _uiState.value.copy(images = _uiState.value.images.filterIndexed { i, _ -> i != index })
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun submit() {
        val state = _uiState.value
        if (state.isSubmitting) return
        viewModelScope.launch {
            _uiState.value = state.copy(isSubmitting = true, error = null)
            // An empty image list is sent as null. The content is trimmed only in the request,
            // while the form state keeps the text exactly as typed.
            repository.submitFeedback(state.content.trim(), state.images.ifEmpty { null }).fold(
                onSuccess = { _uiState.value = FeedbackUiState(isSubmitted = true) },
                onFailure = { _uiState.value = _uiState.value.copy(isSubmitting = false, error = it.message ?: "提交失败") },
            )
        }
    }
}
