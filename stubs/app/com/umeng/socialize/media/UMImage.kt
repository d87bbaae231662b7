// Stand-in for Umeng's share SDK, which no registry serves: an image to share, from a file, a
// bitmap or a drawable resource. Bitmaps and resources are written to the cache when shared.
package com.umeng.socialize.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Umeng's UMImage also takes an image URL; only file, bitmap and resource sources exist here.
 */
class UMImage private constructor(
    private val context: Context,
    private val file: File?,
    private val bitmap: Bitmap?,
    private val resId: Int
) {
    constructor(context: Context, file: File) : this(context, file, null, 0)
    constructor(context: Context, bitmap: Bitmap) : this(context, null, bitmap, 0)
    constructor(context: Context, resId: Int) : this(context, null, null, resId)

    /** The image as a file the receiving app can be given. */
    fun asFile(): File {
        file?.let { return it }
        val image = bitmap ?: BitmapFactory.decodeResource(context.resources, resId)
        val out = File(context.cacheDir, "umeng_share_${System.nanoTime()}.png")
        out.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
