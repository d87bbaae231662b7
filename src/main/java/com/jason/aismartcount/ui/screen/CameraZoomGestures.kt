/*
 * Turns pinch gestures into camera zoom, keeping a Compose state in step with the manager.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.jason.aismartcount.ui.camera.CameraManager

suspend fun PointerInputScope.detectCameraZoom(
    cameraManager: CameraManager,
    zoomFactor: MutableState<Float>
) {
    detectTransformGestures { _, _, zoom, _ ->
        if (zoom != 1f) {
            // Scales are per event: ratio 2.0 with zoom 1.1 requests 2.2.
            zoomFactor.value = cameraManager.setZoom(cameraManager.zoomRatio * zoom)
        }
    }
}
