/*
 * Wraps the GetContent activity contract for images. The URI it returns is decoded to a Bitmap on
 * the IO dispatcher, inside a coroutine tied to the composition. The newest onImagePicked is then
 * called with the result.
 */
package com.jason.aismartcount.ui.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens the system picker for one image and hands the decoded bitmap to [onImagePicked]; null when
 * the user cancels or the image can't be read. Returns the function that opens the picker.
 */
@Composable
fun rememberImagePicker(onImagePicked: (Bitmap?) -> Unit): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The launcher is registered once, and rememberUpdatedState lets it still call the latest
    // callback after a recomposition passes a different lambda.
    val callback = rememberUpdatedState(onImagePicked)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) {
            callback.value(null)
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // runCatching turns a failing open or decode into null. decodeStream itself also
                // yields null for data it cannot decode, and a null stream skips decoding
                // altogether.
                runCatching {
                    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
            }
            callback.value(bitmap)
        }
    }
    return { launcher.launch("image/*") }
}
