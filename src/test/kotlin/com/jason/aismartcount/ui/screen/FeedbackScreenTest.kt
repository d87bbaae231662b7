/*
 * Checks feedback submission end to end against the host's server. The first test drives the
 * screen: text is typed, the gallery pick is answered with a small PNG file through Robolectric's
 * shadow activity, and after submit the server must hold one feedback with that text and one
 * stored image, and the dismiss callback must run. The second test calls FeedbackRepository
 * directly with a large photo and checks the uploaded bytes against a 500 KB ceiling.
 */
package com.jason.aismartcount.ui.screen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.FeedbackRepository
import java.io.File
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.server.feedback
import standin.server.uploadedImage

@RunWith(RobolectricTestRunner::class)
class FeedbackScreenTest {
    @get:Rule val host = HostRule()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun feedbackWithAGalleryPhotoArrivesAtTheServer() {
        host.login()
        var closed = false
        compose.setContent { FeedbackScreen(onDismiss = { closed = true }, onNavigateToCustomerService = {}) }
        compose.onNode(hasSetTextAction()).performTextInput("希望支持批量导出")

        compose.onNodeWithText("添加图片").performClick()
        compose.onNodeWithText("从相册选择").performClick()
        // A 40×30 PNG is written to the cache dir, and its file Uri is what the picker hands back.
        val photo = File(compose.activity.cacheDir, "pipes.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waits up to 20 s until exactly one thumbnail labelled 反馈图片 is shown, which proves the
        // picked file was accepted before submitting.
        compose.waitLooping(20_000) { compose.onAllNodesWithContentDescription("反馈图片").fetchSemanticsNodes().size == 1 }

        compose.onNodeWithText("提交反馈").performClick()
        compose.waitShown("提交成功", 20_000)
        val sent = host.server.feedback.feedbacks.single()
        assertEquals("希望支持批量导出", sent.content)
        assertNotNull(host.server.uploadedImage(sent.images.single()))
        // The dismiss callback comes after the success message, so it gets its own wait.
        compose.waitLooping(20_000) { closed }
    }

    /**
     * Native graphics mode makes bitmap creation and compression work on real pixel data, so the
     * byte size asserted below means something.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoIsSentWithinTheFeedbackSizeLimit() {
        host.login()
        val random = Random(1)
        // A fixed seed keeps the noise the same on every run, and alpha is forced to 0xFF so every
        // pixel is opaque. Random noise compresses badly, so the 500 KB bound tests how the
        // repository reduces the photo rather than how kind the content is.
        val photo = Bitmap.createBitmap(IntArray(1200 * 1200) { random.nextInt() or (0xFF shl 24) }, 1200, 1200, Bitmap.Config.ARGB_8888)
        runBlocking { FeedbackRepository(UserManager(host.context)).submitFeedback("照片", listOf(photo)).getOrThrow() }
        val sent = host.server.uploadedImage(host.server.feedback.feedbacks.single().images.single())!!
        assertTrue(sent.size <= 500 * 1024)
    }
}
