package com.jason.aismartcount.ui.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaActionSound
import android.util.Log
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService

/**
 * The back camera through CameraX: a 4:3 preview into a [PreviewView], still capture as a
 * [Bitmap], torch and zoom. Until [bind] has found a camera, capture reports no bitmap and torch and
 * zoom stay off.
 */
class CameraManager(private val context: Context) {
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    private var provider: ProcessCameraProvider? = null
    private var torchOn = false
    private var shutterSound = true

    /** The camera's current zoom ratio; 1 without a camera. */
    val zoomRatio: Float get() = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 1f

    /** Binds preview and capture to [lifecycleOwner]; [jpegQuality] 1-100, [sound] plays the shutter. */
    fun bind(lifecycleOwner: LifecycleOwner, previewView: PreviewView, jpegQuality: Int, sound: Boolean) {
        shutterSound = sound
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            val cameraProvider = runCatching { future.get() }
                .onFailure { Log.w(TAG, "相机不可用", it) }.getOrNull() ?: return@addListener
            val resolutionSelector = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY).build()
            val preview = Preview.Builder().setResolutionSelector(resolutionSelector).build()
            preview.surfaceProvider = previewView.surfaceProvider
            val capture = ImageCapture.Builder()
                .setResolutionSelector(resolutionSelector)
                .setJpegQuality(jpegQuality.coerceIn(1, 100))
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            runCatching {
                cameraProvider.unbindAll()
                camera = cameraProvider.bindToLifecycle(
                    lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture
                )
                imageCapture = capture
                provider = cameraProvider
                torchOn = false
            }.onFailure { Log.w(TAG, "相机绑定失败", it) }
        }, ContextCompat.getMainExecutor(context))
    }

    fun unbind() {
        provider?.unbindAll()
        camera = null
        imageCapture = null
    }

    /** Takes a still; [onCaptured] runs on [executor] with the upright bitmap, or null and the error. */
    fun takePhoto(executor: ExecutorService, onCaptured: (Bitmap?, Exception?) -> Unit) {
        val capture = imageCapture
        if (capture == null) {
            executor.execute { onCaptured(null, IllegalStateException("相机未就绪")) }
            return
        }
        if (shutterSound) MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)
        capture.takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bitmap = runCatching { image.use { upright(it.toBitmap(), it.imageInfo.rotationDegrees) } }
                onCaptured(bitmap.getOrNull(), bitmap.exceptionOrNull() as? Exception)
            }

            override fun onError(exception: ImageCaptureException) {
                onCaptured(null, exception)
            }
        })
    }

    /** Switches the torch; returns whether it is on now (false without a flash unit). */
    fun toggleFlash(): Boolean {
        val current = camera ?: return false
        if (!current.cameraInfo.hasFlashUnit()) return false
        torchOn = !torchOn
        current.cameraControl.enableTorch(torchOn)
        return torchOn
    }

    /** Zooms to [ratio] within the camera's range; returns the ratio applied. */
    fun setZoom(ratio: Float): Float {
        val current = camera ?: return 1f
        val state = current.cameraInfo.zoomState.value ?: return 1f
        val applied = ratio.coerceIn(state.minZoomRatio, state.maxZoomRatio)
        current.cameraControl.setZoomRatio(applied)
        return applied
    }

    private fun upright(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private companion object {
        const val TAG = "CameraManager"
    }
}
