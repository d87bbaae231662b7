/*
 * Tests RecognitionRepository on real bitmaps. One test covers a recognition that still succeeds
 * after the server loses its key registrations. The other covers the size limits of
 * compressBitmap. picture draws black dots of radius 12 on white, so three dots give an expected
 * count of three.
 */
package com.jason.aismartcount.data.repository

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.jason.aismartcount.HostRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.server.crypto

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecognitionRepositoryTest {
    @get:Rule val host = HostRule()

    private fun picture(width: Int, height: Int, vararg dots: Pair<Float, Float>): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            val paint = Paint().apply { color = Color.BLACK }
            dots.forEach { (x, y) -> canvas.drawCircle(x, y, 12f, paint) }
        }

    @Test
    fun recognitionRegistersTheKeyAgainWhenTheServerLostIt() = runBlocking {
        val token = host.login()
        val repository = RecognitionRepository()
        val (url, _) = repository.uploadImage(picture(300, 200, 40f to 40f, 150f to 100f, 260f to 160f)).getOrThrow()
        // The server's keys are wiped after the upload, so recognizeImage meets an unknown key,
        // registers one again and finishes.
        host.server.crypto.keys.clear()

        val result = repository.recognizeImage(url, "circle", "android_app_upload", token).getOrThrow()

        assertEquals(3, result.totalCount)
        // After recovery the server holds one key again.
        assertEquals(1, host.server.crypto.keys.size)
    }

    @Test
    fun compressionKeepsTheServersSideLimits() {
        val repository = RecognitionRepository()
        // Over 12 megapixels the longer side is capped at 1600, else at 2048.
        val large = repository.compressBitmap(picture(4032, 3024), 200)
        assertEquals(1600 to 1200, large.width to large.height)
        // 4000 × 3000 is exactly 12,000,000 pixels, which is not over the limit. So the long side
        // is capped at 2048 and the height is 3000 × 2048 / 4000 = 1536.
        val big = repository.compressBitmap(picture(4000, 3000), 200)
        assertEquals(2048 to 1536, big.width to big.height)
        // A picture that fits keeps its size, as a copy the caller may recycle.
        val small = picture(640, 480)
        val kept = repository.compressBitmap(small, 200)
        assertEquals(640 to 480, kept.width to kept.height)
        assertNotSame(small, kept)
    }
}
