/*
 * Builds the body of an image-source picker dialog as a composable lambda: a gray title, then two
 * full-width buttons separated by thin dividers, one to pick from the gallery and one to take a
 * photo. Each button first hides the dialog by setting the shared showImageSourceDialog state to
 * false, then starts its source. The gallery button calls a plain callback. The camera button
 * starts an activity-result launcher, whose Bitmap result goes to the callback the launcher was
 * registered with.
 */
package com.jason.aismartcount.ui.screen

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

/**
 * This function is not composable itself; it returns a composable lambda that the caller puts in a
 * dialog's content slot.
 */
fun ImageSourceDialogContent(
    pickImageFromGallery: () -> Unit,
    pickImageFromCamera: ManagedActivityResultLauncher<Void?, Bitmap?>,
    showImageSourceDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    return {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "选择图片",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Divider(thickness = 0.5.dp, color = Color.Gray.copy(alpha = 0.2f))

            // Keyed on the callback, so the click lambda is rebuilt only when a different callback
            // is passed; showImageSourceDialog is not a key, so the lambda keeps the state object
            // it first captured.
            val onGalleryClick = remember(pickImageFromGallery) {
                {
                    // The dialog is hidden before the picker is started.
                    showImageSourceDialog.value = false
                    pickImageFromGallery()
                }
            }
            TextButton(
                onClick = onGalleryClick,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RectangleShape,
                content = { Text(text = "从相册选择") },
            )

            Divider(thickness = 0.5.dp, color = Color.Gray.copy(alpha = 0.2f))

            val onCameraClick = remember(pickImageFromCamera) {
                {
                    showImageSourceDialog.value = false
                    try {
                        // The launcher's input type is Void?, so null is the only input; an
                        // exception from launch is discarded, leaving the dialog closed with no
                        // bitmap delivered.
                        pickImageFromCamera.launch(null)
                    } catch (_: Exception) {
                    }
                }
            }
            TextButton(
                onClick = onCameraClick,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RectangleShape,
                content = { Text(text = "拍照") }
            )

        }
    }
}
