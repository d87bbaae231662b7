/*
 * Holds one immutable snapshot of the camera screen's loading, message, recognition, image and
 * pending-region state.
 */
package com.jason.aismartcount.ui.viewmodel

import android.graphics.Bitmap
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.PendingRegionBox

/**
 * Every field defaults to false or null, so CameraUiState() is an idle, empty screen; copy()
 * changes single fields.
 */
data class CameraUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val recognitionResult: APIRecognitionResult? = null,
    val capturedImage: Bitmap? = null,
    val lastUploadedImageUrl: String? = null,
    val recognitionLimitMessage: String? = null,
    val pendingRegionBox: PendingRegionBox? = null,
    val originalImageBitmap: Bitmap? = null
)
