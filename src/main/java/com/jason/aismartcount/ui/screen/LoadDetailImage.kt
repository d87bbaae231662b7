/*
 * Loads an image at full resolution through Coil's singleton image loader and returns it as a
 * Bitmap, rasterizing non-bitmap drawables and turning every failure into null.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Size

/** 按原始尺寸加载图片并转换为 Bitmap，失败时返回 null。 */
suspend fun loadDetailImage(context: Context, imageUrl: String): Bitmap? {
    // Any exception from building or running the request yields null instead of propagating.
    return try {
        val request = ImageRequest.Builder(context)
            .data(imageUrl)
            .size(Size.ORIGINAL)
            .build()
        // Any non-success result from Coil falls to the else branch and returns null.
        when (val result = Coil.imageLoader(context).execute(request)) {
            is SuccessResult -> {
                val drawable = result.drawable
                if (drawable is BitmapDrawable) {
                    drawable.bitmap
                } else {
                    // Intrinsic sizes of -1 or 0, meaning no intrinsic size, are raised to 1, so
                    // such a drawable becomes a 1x1 bitmap.
                    val bitmap = Bitmap.createBitmap(
                        drawable.intrinsicWidth.coerceAtLeast(1),
                        drawable.intrinsicHeight.coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    // The bounds must cover the canvas, or the drawable draws at the wrong size.
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                    bitmap
                }
            }
            else -> null
        }
    } catch (_: Exception) {
        null
    }
}
