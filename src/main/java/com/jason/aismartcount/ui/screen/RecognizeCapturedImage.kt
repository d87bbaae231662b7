/*
 * Handles a capture result: a bitmap gets haptic feedback and is passed to the view model for
 * recognition, while a null bitmap shows a short toast.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast

import com.jason.aismartcount.ui.viewmodel.CameraViewModel

fun recognizeCapturedImage(
    bitmap: Bitmap?,
    viewRoot: View,
    viewModel: CameraViewModel,
    context: Context
) {
    if (bitmap != null) {
        viewRoot.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        viewModel.recognizeImage(bitmap)
    } else {
        // The message asks the user to try the photo again.
        Toast.makeText(context, "拍照失败，请重试", Toast.LENGTH_SHORT).show()
    }
}
