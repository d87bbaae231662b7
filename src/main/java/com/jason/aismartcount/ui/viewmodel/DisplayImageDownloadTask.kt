/*
 * Holds one image URL and, when invoked, suspends while downloading it into a nullable bitmap.
 */
package com.jason.aismartcount.ui.viewmodel

import android.graphics.Bitmap
import com.jason.aismartcount.utils.ImageDownloader

private class DisplayImageDownloadTask(private val imageUrl: String) {
    suspend fun invoke(): Bitmap? = ImageDownloader.downloadImage(imageUrl)
}
