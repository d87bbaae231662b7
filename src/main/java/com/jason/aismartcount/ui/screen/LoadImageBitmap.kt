/*
 * Fetches an image through Coil at its original size and returns it as a Bitmap. Drawables that
 * are not bitmaps are drawn onto a new ARGB_8888 bitmap, and any exception produces null instead
 * of being thrown.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Size

internal suspend fun loadImageBitmap(
    context: Context,
    imageUrl: String
): Bitmap? {
    return try {
        val loader = ImageLoader(context)
        val request = ImageRequest.Builder(context)
            .data(imageUrl)
            .size(Size.ORIGINAL)
            .build()
        // Any result that is not a SuccessResult, such as an error result, ends the call with
        // null.
        val result = loader.execute(request) as? SuccessResult ?: return null
        val drawable = result.drawable
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }
        // Render non-bitmap drawables onto a bitmap of at least 1x1
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // A drawable's bounds start empty, so without this call it would draw nothing and the
        // bitmap would stay blank.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        bitmap
    } catch (_: Exception) {
        null
    }
}
