/*
 * Shared helpers for the result-screen tests. recognizedPicture draws a known picture, uploads it
 * and has it recognized through RecognitionRepository, and returns everything a test needs.
 * onCanvas converts image pixels to canvas positions with the app's own imageToScreenCoord, so
 * taps and drags can be given in image pixels. waitLooping and waitShown poll while running the
 * main looper.
 */
package com.jason.aismartcount.ui.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.repository.RecognitionRepository
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Where the test picture has its dark discs (radius 12) on white, 400×300 pixels. */
val PICTURE_DOTS = listOf(Offset(60f, 60f), Offset(140f, 200f), Offset(300f, 80f), Offset(340f, 240f))

/** The recognized test picture: the stand-in's result, the uploaded image and its URL. */
class Recognized(val result: APIRecognitionResult, val image: Bitmap, val url: String, val token: String)

fun HostRule.recognizedPicture(dots: List<Offset> = PICTURE_DOTS): Recognized = runBlocking {
    // The login token is passed to recognizeImage and kept in the returned Recognized.
    val token = login()
    val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    // Each position gets a black disc of radius 12, and callers may pass other positions.
    dots.forEach { canvas.drawCircle(it.x, it.y, 12f, paint) }
    val repository = RecognitionRepository()
    // uploadImage returns a URL and a bitmap, and the returned bitmap, not the drawn one, becomes
    // the image the screen shows.
    val (url, uploaded) = repository.uploadImage(bitmap).getOrThrow()
    // The picture is recognized as "circle", the same material the screen tests pass as the
    // category.
    val result = repository.recognizeImage(url, "circle", "android_app_upload", token).getOrThrow()
    Recognized(result, uploaded, url, token)
}

/** Where image pixel [point] is on the result canvas (zoom 1, no pan). */
private fun ComposeTestRule.onCanvas(point: Offset, imageWidth: Int, imageHeight: Int): Offset {
    // The canvas size in pixels, read from the node's semantics.
    val size = onNodeWithTag("result_canvas").fetchSemanticsNode().size
    // Zoom 1 and zero pan assume the view has not been zoomed, and the final flag is passed as
    // false.
    return imageToScreenCoord(
        point, 1f, Offset.Zero, Size(size.width.toFloat(), size.height.toFloat()),
        Size(imageWidth.toFloat(), imageHeight.toFloat()), false,
    )
}

/** Taps the result canvas over image pixel [point]. */
fun ComposeTestRule.tapImageAt(point: Offset, imageWidth: Int, imageHeight: Int) {
    val at = onCanvas(point, imageWidth, imageHeight)
    // click takes a position relative to the canvas node, which is what onCanvas returns.
    onNodeWithTag("result_canvas").performTouchInput { click(at) }
}

/** Drags one finger over the result canvas from image pixel [from] to [to]. */
fun ComposeTestRule.dragOnImage(from: Offset, to: Offset, imageWidth: Int, imageHeight: Int) {
    val start = onCanvas(from, imageWidth, imageHeight)
    val end = onCanvas(to, imageWidth, imageHeight)
    onNodeWithTag("result_canvas").performTouchInput {
        down(start)
        // Eight equal steps move the finger through points in between instead of jumping: step 4
        // puts it halfway, at start + (end − start) × 0.5.
        for (step in 1..8) moveTo(start + (end - start) * (step / 8f))
        up()
    }
}

/** Waits for [condition] while running what other threads post to the main looper. */
fun ComposeTestRule.waitLooping(timeoutMs: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * Any number of nodes showing exactly this text satisfies the wait, so duplicate texts do not fail
 * it.
 */
fun ComposeTestRule.waitShown(text: String, timeoutMs: Long = 10_000) =
    waitLooping(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
