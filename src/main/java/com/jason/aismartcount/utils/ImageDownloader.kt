/*
 * Fetches and decodes a bitmap from a URL on the IO dispatcher, turning any network or decode
 * failure into null.
 */
package com.jason.aismartcount.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageDownloader {
    /** The image at [url], or null when it can't be fetched or decoded. */
    suspend fun downloadImage(url: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
}
