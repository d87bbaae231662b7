package com.jason.aismartcount.ui.viewmodel

import android.graphics.Bitmap

/**
 * 意见反馈表单：文字、待上传的图片、提交中 / 已提交与错误信息。
 */
data class FeedbackUiState(
    val content: String = "",
    val images: List<Bitmap> = emptyList(),
    val isSubmitting: Boolean = false,
    val isSubmitted: Boolean = false,
    val error: String? = null,
)
