package com.jason.aismartcount.ui.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.repository.RecognitionRepository
import kotlinx.coroutines.runBlocking

/** Where the test picture has its dark discs (radius 12) on white, 400×300 pixels. */
val PICTURE_DOTS = listOf(Offset(60f, 60f), Offset(140f, 200f), Offset(300f, 80f), Offset(340f, 240f))

/** The recognized test picture: the stand-in's result, the uploaded image and its URL. */
class Recognized(val result: APIRecognitionResult, val image: Bitmap, val url: String, val token: String)

fun HostRule.recognizedPicture(dots: List<Offset> = PICTURE_DOTS): Recognized = runBlocking {
    val token = login()
    val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    dots.forEach { canvas.drawCircle(it.x, it.y, 12f, paint) }
    val repository = RecognitionRepository()
    val (url, uploaded) = repository.uploadImage(bitmap).getOrThrow()
    val result = repository.recognizeImage(url, "circle", "android_app_upload", token).getOrThrow()
    Recognized(result, uploaded, url, token)
}

/** Taps the result canvas over image pixel [point] (zoom 1, no pan). */
fun ComposeTestRule.tapImageAt(point: Offset, imageWidth: Int, imageHeight: Int) {
    val node = onNodeWithTag("result_canvas")
    val size = node.fetchSemanticsNode().size
    val screen = imageToScreenCoord(
        point, 1f, Offset.Zero, Size(size.width.toFloat(), size.height.toFloat()),
        Size(imageWidth.toFloat(), imageHeight.toFloat()), false,
    )
    node.performTouchInput { click(screen) }
}
