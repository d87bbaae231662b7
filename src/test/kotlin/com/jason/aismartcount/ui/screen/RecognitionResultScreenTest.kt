package com.jason.aismartcount.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MaterialCategory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecognitionResultScreenTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val circle = MaterialCategory(id = "circle", name = "钢管", image = "")

    @Test
    fun tapOnAMarkerDeletesItAndTapOnEmptySpaceAddsOne() {
        val picture = host.recognizedPicture()
        assertEquals(4, picture.result.dots.size)
        var edited: List<Dot>? = null
        compose.setContent {
            RecognitionResultScreen(picture.result, picture.image, onDismiss = {}, category = circle, onDotDeleted = { edited = it })
        }
        compose.waitForText("共 4 根")
        compose.tapImageAt(PICTURE_DOTS[0], picture.image.width, picture.image.height)
        compose.waitForText("共 3 根")
        assertEquals(3, edited!!.size)
        compose.tapImageAt(Offset(200f, 150f), picture.image.width, picture.image.height)
        compose.waitForText("共 4 根")
        assertEquals(Offset(200f, 150f), edited!!.last().let { Offset(it.x, it.y) })
    }
}
