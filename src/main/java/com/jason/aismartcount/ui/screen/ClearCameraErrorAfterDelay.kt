/*
 * Waits three seconds, then clears the camera error; cancelling the coroutine first skips the
 * clear.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.ui.viewmodel.CameraViewModel

import kotlinx.coroutines.delay

suspend fun clearCameraErrorAfterDelay(viewModel: CameraViewModel) {
    delay(3000)
    clearCameraError(viewModel)
}
