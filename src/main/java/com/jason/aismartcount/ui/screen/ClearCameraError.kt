/*
 * Clears the camera view model's current error through clearError.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.CameraViewModel

fun clearCameraError(viewModel: CameraViewModel) {
    viewModel.clearError()
}
