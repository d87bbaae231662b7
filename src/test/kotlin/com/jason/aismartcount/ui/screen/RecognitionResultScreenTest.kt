/*
 * Exercises RecognitionResultScreen under Robolectric with native graphics, so bitmaps are really
 * drawn and read back. Most tests start from host.recognizedPicture(), a 400×300 picture with four
 * dark discs that the server returns as four dots. They render it through show, tap or drag at
 * image pixels with the ResultFixtures helpers, and check the total text, the callbacks, the
 * server's counts and results, and local stores. The recognition cache, the manual-count store and
 * the preselection setting are reset before and after every test. The manual-count tests use a
 * plain white picture with no server result instead.
 */
package com.jason.aismartcount.ui.screen

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.performClick
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.ManualCountStore
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.MANUAL_COUNT_CATEGORY_ID
import com.jason.aismartcount.data.model.ManualCountHistoryRecord
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.PendingRegionBox
import com.jason.aismartcount.data.model.RegionBox
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.server.counts
import standin.server.results

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecognitionResultScreenTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is the material most screens receive, and its id matches the one recognizedPicture
     * sends for recognition.
     */
    private val circle = MaterialCategory(id = "circle", name = "钢管", image = "")
    /**
     * The box covers x 0 to 200 of the 400-wide picture at full height, so it takes in the discs
     * at x 60 and 140 and leaves out those at 300 and 340, giving "共 2 根".
     */
    private val leftHalf = PendingRegionBox(1L, RegionBox(0f, 0f, 200f, 300f))

    // The app's stores outlive a test (one JVM per class) while the server's ids start over.
    @Before fun clearStores() = runBlocking {
        RecognitionCacheManager(host.context).clearCache()
        ManualCountStore(host.context).clear()
        // The preselection mode is reset as well, because the pending-box tests expect
        // SHOW_AND_COUNT and a stored setting would carry over.
        AppSettingsManager(host.context).setRegionPreselectionMode(RegionPreselectionMode.SHOW_AND_COUNT)
    }

    /**
     * The same clearing runs after the test, so nothing a test saved is left in the stores.
     */
    @After fun clearAfter() = clearStores()

    /**
     * Renders the screen for a recognized picture with the shared circle material; each callback
     * defaults to none, so a test passes only what it checks.
     */
    private fun show(
        picture: Recognized,
        pending: PendingRegionBox? = null,
        onDismiss: () -> Unit = {},
        onDotsChanged: ((List<Dot>) -> Unit)? = null,
        onCropRecognized: ((Bitmap, String, APIRecognitionResult, MaterialCategory) -> Unit)? = null,
        onReRecognize: ((MaterialCategory) -> Unit)? = null,
    ) = compose.setContent {
        RecognitionResultScreen(
            picture.result, picture.image, onDismiss, sourceImageUrl = picture.url, category = circle,
            pendingRegionBox = pending, onDotsChanged = onDotsChanged, onCropRecognized = onCropRecognized,
            onReRecognize = onReRecognize,
        )
    }

    /**
     * Both helpers take image pixels and map them at zoom 1 with no pan, so they hit the intended
     * spot only while the view is unzoomed.
     */
    private fun Recognized.tap(point: Offset) = compose.tapImageAt(point, image.width, image.height)
    private fun Recognized.drag(from: Offset, to: Offset) = compose.dragOnImage(from, to, image.width, image.height)

    @Test
    fun tapOnAMarkerDeletesItAndTapOnEmptySpaceAddsOne() {
        val picture = host.recognizedPicture()
        // The server is expected to find all four discs.
        assertEquals(4, picture.result.dots.size)
        var edited: List<Dot>? = null
        show(picture, onDotsChanged = { edited = it })
        compose.waitShown("共 4 根")
        // Tapping a marker removes it, and onDotsChanged receives the edited list.
        picture.tap(PICTURE_DOTS[0])
        compose.waitShown("共 3 根")
        assertEquals(3, edited!!.size)
        // (200, 150) is at least 78 pixels from every disc, so the tap lands on empty space and
        // adds a dot, appended last at the tap's image coordinates.
        picture.tap(Offset(200f, 150f))
        compose.waitShown("共 4 根")
        assertEquals(Offset(200f, 150f), edited!!.last().let { Offset(it.x, it.y) })
    }

    @Test
    fun pinchZoomsTheImageUnderTheFingers() {
        val picture = host.recognizedPicture()
        show(picture)
        compose.waitShown("共 4 根")
        // The fingers start 40 pixels apart around the canvas centre and end 280 apart, a
        // sevenfold spread that zooms in.
        compose.onNodeWithTag("result_canvas").performTouchInput {
            pinch(center - Offset(20f, 0f), center - Offset(140f, 0f), center + Offset(20f, 0f), center + Offset(140f, 0f))
        }
        // Zoomed in, the first dot has left the spot where it was drawn: a tap there adds a dot.
        picture.tap(PICTURE_DOTS[0])
        compose.waitShown("共 5 根")
    }

    @Test
    fun onlyDotsInsideTheRegionBoxCountAndTheBoxFollowsADrag() {
        val picture = host.recognizedPicture()
        var consumed = false
        // The screen is built directly rather than through show, so onPendingRegionBoxConsumed can
        // be passed.
        compose.setContent {
            RecognitionResultScreen(
                picture.result, picture.image, {}, category = circle, pendingRegionBox = leftHalf,
                onPendingRegionBoxConsumed = { consumed = true },
            )
        }
        compose.waitShown("共 2 根")
        // The screen must report that it has taken up the pending box.
        assertTrue(consumed)
        // The right edge dragged to the far right takes in the other two dots.
        picture.drag(Offset(200f, 150f), Offset(390f, 150f))
        // Moving the right edge from x 200 to 390 brings the discs at 300 and 340 inside the box.
        compose.waitShown("共 4 根")
    }

    @Test
    fun aMaskStrokeTakesTheDotUnderItOutOfTheCount() {
        val picture = host.recognizedPicture()
        show(picture)
        compose.waitShown("共 4 根")
        // Switches to mask mode.
        compose.onNodeWithText("遮盖").performClick()
        // The stroke runs along y 200 from x 100 to 180, across the disc at (140, 200).
        picture.drag(Offset(100f, 200f), Offset(180f, 200f))
        compose.waitShown("共 3 根")
        // Confirming keeps the count at 3, and the mask is saved under the record's countConvertId
        // as one path.
        compose.onNodeWithText("确认").performClick()
        compose.waitShown("共 3 根")
        val id = picture.result.countConvertId!!
        compose.waitLooping { runBlocking { RecognitionCacheManager(host.context).getMaskPaths(id) }.size == 1 }
    }

    @Test
    fun markerStyleIsKeptWithTheResultAndAsTheDefault() {
        val picture = host.recognizedPicture()
        var dismissed = false
        show(picture, onDismiss = { dismissed = true })
        compose.waitShown("共 4 根")
        // A square shape is picked and made the default, so the global display style is then
        // expected to report "square".
        compose.onNodeWithText("样式").performClick()
        compose.onNodeWithText("正方形").performClick()
        compose.onNodeWithText("设为默认样式").performClick()
        compose.onNodeWithText("完成").performClick()
        compose.waitLooping { runBlocking { AppSettingsManager(host.context).getGlobalDisplayStyle() }?.shape == "square" }
        // Going back with changes offers to save; saving dismisses the screen and also stores the
        // style for this record in the cache.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("保存").performClick()
        compose.waitLooping { dismissed }
        val cached = runBlocking { RecognitionCacheManager(host.context).getDisplayStyle(picture.result.countConvertId!!) }
        assertEquals("square", cached?.shape)
    }

    @Test
    fun cropRecountsTheCroppedAreaUnderTheSameRecord() {
        val picture = host.recognizedPicture()
        var cropped: APIRecognitionResult? = null
        var croppedImage: Bitmap? = null
        // Only the bitmap and the result are kept from onCropRecognized; the other two arguments
        // are ignored.
        show(picture, pending = leftHalf, onCropRecognized = { bitmap, _, result, _ -> croppedImage = bitmap; cropped = result })
        compose.waitShown("共 2 根")
        compose.onNodeWithText("裁剪").performClick()
        compose.onNodeWithText("确认裁剪").performClick()
        // The wait allows up to 15 seconds for onCropRecognized to be called.
        compose.waitLooping(15_000) { cropped != null }
        val id = picture.result.countConvertId!!
        // The crop result keeps the original countConvertId and holds the two dots inside the box,
        // and its bitmap is the box's 200 pixels wide; on the server, both the record's count and
        // the last results update are 2.
        assertEquals(id, cropped!!.countConvertId)
        assertEquals(2, cropped!!.dots.size)
        assertEquals(200, croppedImage!!.width)
        assertEquals(2, host.server.counts.records[id.toInt()]!!.count)
        assertEquals(id.toInt() to 2, host.server.results.updates.last())
    }

    @Test
    fun anotherMaterialIsHandedToTheHostToCountAgain() {
        val picture = host.recognizedPicture()
        var picked: MaterialCategory? = null
        show(picture, onReRecognize = { picked = it })
        compose.waitShown("共 4 根")
        // Picking "方管" from the material list must hand a category with id "square" to
        // onReRecognize.
        compose.onNodeWithText("换材料").performClick()
        compose.waitShown("方管")
        compose.onNodeWithText("方管").performClick()
        assertEquals("square", picked?.id)
    }

    @Test
    fun leavingWithEditsAsksAndSaveSendsTheVisibleCount() {
        val picture = host.recognizedPicture()
        var dismissed = false
        show(picture, pending = leftHalf, onDismiss = { dismissed = true })
        compose.waitShown("共 2 根")
        // Inside leftHalf only the discs at (60, 60) and (140, 200) count, so removing the first
        // leaves 1.
        picture.tap(PICTURE_DOTS[0])
        compose.waitShown("共 1 根")
        compose.onNodeWithContentDescription("返回").performClick()
        // The edit makes the back button ask before leaving.
        compose.waitShown("您已编辑识别结果，是否保存修改？")
        compose.onNodeWithText("保存").performClick()
        compose.waitLooping { dismissed }
        val id = picture.result.countConvertId!!
        // There is exactly one results update, and it carries the visible count 1 rather than the
        // 3 dots left in total.
        assertEquals(listOf(id.toInt() to 1), host.server.results.updates)
        assertEquals(1, host.server.counts.records[id.toInt()]!!.count)
        // The edited dots saved on the device are all three that remain, including the two outside
        // the box.
        assertEquals(3, runBlocking { RecognitionCacheManager(host.context).getEditedDots(id) }?.size)
    }

    @Test
    fun exportWritesTheAnnotatedImageToTheGalleryOrSaysWhyNot() {
        val picture = host.recognizedPicture()
        show(picture)
        compose.waitShown("共 4 根")
        compose.onNodeWithContentDescription("导出图片").performClick()
        compose.waitShown("已保存到相册")
        // The shadow content resolver records inserts, and the export must make exactly one JPEG
        // insert into the external images table.
        val insert = shadowOf(host.context.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))

        // A gallery that refuses the picture.
        Robolectric.buildContentProvider(RefusingGallery::class.java).create(MediaStore.AUTHORITY)
        // RefusingGallery now answers the MediaStore authority, so this insert returns null and
        // the screen is expected to report a failure.
        compose.onNodeWithContentDescription("导出图片").performClick()
        compose.waitShown("保存失败，请检查权限设置")
    }

    @Test
    fun shareHandsTheAnnotatedImageToWeChat() {
        // The share target's package is installed first, so the screen can offer it.
        shadowOf(host.context.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val picture = host.recognizedPicture()
        show(picture)
        compose.waitShown("共 4 根")
        compose.onNodeWithContentDescription("分享").performClick()
        compose.waitShown("微信")
        compose.onNodeWithText("微信").performClick()
        // The share is started for a result; peek polls without taking the intent, and the next
        // line takes it.
        compose.waitLooping { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("com.tencent.mm", intent.`package`)
        val stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        // The image is sent as a content URI from the app's FileProvider authority.
        assertEquals("com.jason.aismartcount.fileprovider", stream?.authority)
    }

    /**
     * Because this is a getter, every use builds a new result with no dots and the current time in
     * milliseconds as one of its strings.
     */
    private val manualResult get() =
        APIRecognitionResult(0, MANUAL_COUNT_CATEGORY_ID, emptyList(), System.currentTimeMillis().toString(), null, "circle", "center")

    /**
     * A plain white 400×300 bitmap with an empty URL and token, for counting by hand with nothing
     * recognized.
     */
    private fun whitePicture() = Recognized(
        manualResult,
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.WHITE) },
        "", "",
    )

    @Test
    fun manualCountAddsMarkersPerLabelAndUndoes() {
        val picture = whitePicture()
        compose.setContent { RecognitionResultScreen(picture.result, picture.image, {}) }
        compose.waitShown("共 0 个")
        picture.tap(Offset(100f, 100f))
        // A tap adds a marker to the active label, shown as "标签1 1".
        compose.waitShown("标签1 1")
        // The new label becomes the active one and starts at zero.
        compose.onNodeWithText("添加标签").performClick()
        compose.onNodeWithText("完成").performClick()
        compose.waitShown("标签2 0")
        picture.tap(Offset(300f, 250f))
        compose.waitShown("标签2 1")
        compose.onNodeWithText("共 2 个").assertExists()
        // Undo removes the last marker added, the one on 标签2.
        compose.onNodeWithContentDescription("撤销上一步").performClick()
        compose.waitShown("共 1 个")
        // A double tap undoes what its first tap added.
        picture.tap(Offset(200f, 250f))
        compose.waitShown("共 2 个")
        picture.tap(Offset(200f, 250f))
        compose.waitShown("共 1 个")
        // A hidden label's markers can't be hit: the tap on one adds a marker of the active label.
        compose.onNodeWithContentDescription("标签1菜单").performClick()
        compose.onNodeWithText("隐藏标记").performClick()
        // (100, 100) holds the now hidden 标签1 marker, so the tap adds to 标签2 and the total returns
        // to 2.
        picture.tap(Offset(100f, 100f))
        compose.waitShown("标签2 1")
        compose.onNodeWithText("共 2 个").assertExists()
    }

    @Test
    fun manualCountIsSavedOnTheDeviceThenOpenedAndDeleted() {
        val picture = whitePicture()
        var opened: ManualCountHistoryRecord? = null
        compose.setContent {
            RecognitionResultScreen(picture.result, picture.image, {}, onOpenManualRecord = { record, _ -> opened = record })
        }
        compose.waitShown("共 0 个")
        picture.tap(Offset(100f, 100f))
        picture.tap(Offset(300f, 250f))
        compose.waitShown("共 2 个")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("保存").performClick()
        val store = ManualCountStore(host.context)
        // A manual count is saved in ManualCountStore on the device, so the test polls until
        // exactly one record exists.
        compose.waitLooping { runBlocking { store.getRecords() }.size == 1 }
        val saved = runBlocking { store.getRecords() }.single()
        assertEquals(2, saved.dots.size)
        // The saved image reference must resolve to a file in the store.
        assertNotNull(store.imageFile(saved.imageUri))

        // The local records list shows the record by its label and marker count, and tapping it
        // hands the stored record to onOpenManualRecord.
        compose.onNodeWithText("本机记录").performClick()
        compose.waitShown("标签1×2")
        compose.onNodeWithText("标签1×2").performClick()
        compose.waitLooping { opened != null }
        assertEquals(saved.id, opened!!.id)

        compose.onNodeWithText("本机记录").performClick()
        // Deleting must empty both the list on screen and the store.
        compose.onNodeWithContentDescription("删除本机记录").performClick()
        compose.waitShown("暂无本机记录")
        assertTrue(runBlocking { store.getRecords() }.isEmpty())
    }
}

/** A MediaStore that takes no pictures. */
class RefusingGallery : ContentProvider() {
    /**
     * Creation succeeds, so the provider can be registered under the MediaStore authority.
     */
    override fun onCreate() = true
    /**
     * Returning null from insert is what the export treats as the gallery refusing the picture.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Every other operation does nothing: no rows, no type, and zero rows changed.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
