package com.jason.aismartcount.ui.screen

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlin.ranges.coerceAtLeast

/**
 * 从 URL 加载图片并转换为 Bitmap
 * 支持本地文件路径和网络图片
 */
internal suspend fun loadImageBitmap(context: Context, imageUrl: String): android.graphics.Bitmap? {
    return try {
        val imageLoader = ImageLoader(context)
        val request = ImageRequest.Builder(context).data(imageUrl).build()
        val result = imageLoader.execute(request)
        
        if (result is SuccessResult) {
            val drawable = result.drawable
            if (drawable is android.graphics.drawable.BitmapDrawable) {
                drawable.bitmap
            } else {
                // 转换 Drawable 为 Bitmap
                val width = drawable.intrinsicWidth.coerceAtLeast(1)
                val height = drawable.intrinsicHeight.coerceAtLeast(1)
                // Drawables with no intrinsic size report -1, so both sides are raised to at least
                // 1 because createBitmap rejects zero or negative sizes.
                val bitmap = android.graphics.Bitmap.createBitmap(
                    width, height, android.graphics.Bitmap.Config.ARGB_8888
                )
                val canvas = android.graphics.Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            }
        } else {
            null
        }
    } catch (e: Exception) {
        // Errors give null, the same as a non-success result.
        null
    }
}
