/*
 * Tests the camera screen's gallery counting, login gating, daily limit, error timing, sidebar,
 * permission request and example card, with the test server behind it. showCamera composes
 * CameraScreen with callbacks that record tags in calls, and puts ShareRewardHost beside it.
 * Gallery pictures are drawn as bitmaps and registered under a fixed content URI with the shadow
 * resolver. They are then returned to the screen as the result of its GET_CONTENT request, so the
 * app reads them like a picked photo. Tests read screen state through the activity's
 * CameraViewModel and wait on the server's records for uploads.
 */
package com.jason.aismartcount.ui.screen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.ShareRewardClaimRequest
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import com.jason.aismartcount.data.repository.ShareRewardRepository
import com.jason.aismartcount.ui.viewmodel.CameraViewModel
import com.jason.aismartcount.ui.viewmodel.CameraViewModelFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import com.jason.aismartcount.ui.components.ShareRewardHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.server.SHARE_REWARD_EXTRA_RECOGNITIONS
import standin.server.counts
import standin.server.setDailyRecognitionQuota
import standin.server.useRecognitions

/**
 * NATIVE graphics mode makes Bitmap and Canvas draw real pixels, so the PNG that is sent contains
 * the discs. The qualifiers fix the screen at 411 by 891 dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CameraScreenTest {
    private val host = HostRule()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The chain sets up host before compose and tears it down after compose.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Callback tags, in the order they fire.
     */
    private val calls = mutableListOf<String>()

    private fun showCamera() {
        compose.setContent {
            CameraScreen(
                onLoginClick = { calls += "login" },
                onHistoryClick = { calls += "history" },
                onFormsClick = { calls += "forms" },
                onSettingsClick = { calls += "settings" },
                onFeedbackClick = { calls += "feedback" },
                onTutorialClick = { calls += "tutorial" },
                onMessagesClick = { calls += "messages" },
                onLoginClickAction = { calls += "loginAction" },
                onMemberClick = { calls += "member" }
            )
            // MainAppContent hosts the reward prompt beside every screen.
            ShareRewardHost()
        }
    }

    /**
     * ViewModelProvider returns the instance already in the activity's store when there is one, so
     * reads see that instance's state.
     */
    private val viewModel: CameraViewModel
        get() = ViewModelProvider(compose.activity, CameraViewModelFactory(compose.activity))[CameraViewModel::class.java]

    /** A white picture with [centres] as dark discs, as the gallery hands it over. */
    private fun galleryImage(vararg centres: Pair<Float, Float>): Uri {
        // A 480 by 360 white canvas. Each disc has a radius of 18 px and a near-black colour.
        val bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { color = Color.rgb(30, 30, 40); isAntiAlias = true }
        centres.forEach { (x, y) -> canvas.drawCircle(x, y, 18f, paint) }
        // PNG is lossless, so the quality value of 100 has no effect and the discs arrive
        // unchanged.
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/42")
        // Opening this URI now returns these bytes. Each call registers the same fixed URI again.
        shadowOf(host.context.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        return uri
    }

    /** Taps 相册 and answers the system picker with [uri]. */
    private fun pickFromGallery(uri: Uri) {
        compose.onNodeWithText("相册").performClick()
        compose.waitForIdle()
        // The picker is never shown: the test takes its request from the shadow and answers it by
        // hand.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun selectCircleOnStart() {
        // The screen reads this saved id on start, so circle is selected.
        MaterialCategoryRepository(host.context).saveLastSelectedCategoryId("circle")
    }

    @Test
    fun galleryImageIsCountedByTheServer() {
        host.login()
        selectCircleOnStart()
        showCamera()
        // Five discs, so the server should count five.
        val uri = galleryImage(60f to 60f, 200f to 90f, 400f to 300f, 120f to 280f, 300f to 180f)

        pickFromGallery(uri)

        // The result screen comes up with the server's count of the dark dots.
        compose.waitShown("共 5 根", 20_000)
        // The result is tagged with the selected circle type.
        assertEquals("circle", viewModel.uiState.value.recognitionResult!!.materialType)
    }

    @Test
    fun captureAsksToLogInExceptForManualCount() {
        // With the permission granted, the capture reaches the login check instead of the
        // permission prompt.
        shadowOf(host.context).grantPermissions(Manifest.permission.CAMERA)
        selectCircleOnStart()
        showCamera()

        compose.onNodeWithText("拍照").performClick()
        // Not signed in, so the capture asks for login.
        compose.onNodeWithText("请先登录").assertIsDisplayed()
        compose.onNodeWithText("去登录").performClick()
        // 去登录 calls onLoginClickAction, not onLoginClick.
        assertEquals(listOf("loginAction"), calls)

        // Selects manual count on the main thread once the UI is idle. Manual count needs no
        // login.
        compose.runOnIdle { viewModel.selectCategory(viewModel.materialCategories.value.first { it.isManualCount() }) }
        compose.onNodeWithText("拍照").performClick()
        // No camera delivers a frame on the host: the capture goes on and reports its failure.
        compose.waitLooping { ShadowToast.getTextOfLatestToast() == "拍照失败，请重试" }
        compose.onNodeWithText("请先登录").assertDoesNotExist()
    }

    @Test
    fun dailyLimitOffersTheShareRewardElseShowsTheServersMessage() {
        host.login()
        val userId = host.server.users.values.single().id
        // A quota of 0 makes the first pick hit the daily limit.
        host.server.setDailyRecognitionQuota(0)
        selectCircleOnStart()
        showCamera()

        pickFromGallery(galleryImage(100f to 100f))
        compose.waitShown("解锁今日不限次数", 20_000)
        // While the reward is on offer, the limit message stays hidden.
        compose.onNodeWithText("今日免费次数已用完，明日再来！").assertDoesNotExist()
        compose.onNodeWithContentDescription("关闭").performClick()

        // The day's reward taken and used up: the limit itself is shown.
        runBlocking {
            val repository = ShareRewardRepository()
            // The status carries a share prompt, and the claim sends back its campaign id and
            // claim token.
            val prompt = repository.getStatus().getOrThrow()!!.sharePrompt!!
            repository.claim(ShareRewardClaimRequest(prompt.campaignId, prompt.claimToken, "e1", "t1")).getOrThrow()
        }
        // Uses up the extra recognitions the reward granted, so the next pick hits the limit with
        // no reward left.
        host.server.useRecognitions(userId, SHARE_REWARD_EXTRA_RECOGNITIONS)
        pickFromGallery(galleryImage(100f to 100f))
        compose.waitShown("今日免费次数已用完，明日再来！", 20_000)
        compose.onNodeWithText("知道了").performClick()
        compose.onNodeWithText("今日免费次数已用完，明日再来！").assertDoesNotExist()
    }

    @Test
    fun errorStaysThreeSecondsInTheCentre() {
        host.login()
        showCamera()
        // The test now moves the clock itself, so the error's timer runs only as far as it is
        // advanced.
        compose.mainClock.autoAdvance = false

        // Nothing selected on a fresh start: the picked image can't be counted.
        pickFromGallery(galleryImage(100f to 100f))
        compose.waitUntil(10_000) {
            // Each poll advances one frame, because the frozen clock would otherwise never show
            // the error.
            compose.mainClock.advanceTimeByFrame()
            compose.onAllNodesWithText("请先选择材料类型").fetchSemanticsNodes().isNotEmpty()
        }
        // At 2,500 ms the error is still shown.
        compose.mainClock.advanceTimeBy(2_500)
        compose.onNodeWithText("请先选择材料类型").assertIsDisplayed()
        // 2,500 + 700 = 3,200 ms is past three seconds, so the error must be gone.
        compose.mainClock.advanceTimeBy(700)
        compose.onNodeWithText("请先选择材料类型").assertDoesNotExist()
    }

    @Test
    fun sidebarEntriesLeadToTheirScreens() {
        host.login()
        showCamera()
        for (entry in listOf("系统设置", "表单历史", "意见反馈", "使用教程", "消息通知")) {
            // The menu is opened again before each entry.
            compose.onNodeWithContentDescription("菜单").performClick()
            compose.onNodeWithText(entry).performClick()
        }
        assertEquals(listOf("settings", "forms", "feedback", "tutorial", "messages"), calls)

        compose.onNodeWithContentDescription("菜单").performClick()
        compose.onNodeWithText("退出登录").performClick()
        compose.onNodeWithText("确定要退出登录吗？").assertIsDisplayed()
        // Index 1 is the dialog's button; index 0 is the sidebar row.
        compose.onAllNodesWithText("退出登录")[1].performClick()
        // The login page is asked for once the session has ended.
        compose.waitLooping { calls.last() == "login" }
        assertNull(runBlocking { UserManager(host.context).getToken() })
    }

    @Test
    fun cameraPermissionTurnsThePlaceholderIntoThePreview() {
        showCamera()

        // This text appears more than once, so the first node is tapped.
        compose.onAllNodesWithText("需要相机权限")[0].performClick()
        compose.onNodeWithText("去授权").performClick()
        compose.waitForIdle()
        // The request is recorded, not shown. The test grants the permission and passes the result
        // back to the activity.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(host.context).grantPermissions(Manifest.permission.CAMERA)
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )

        compose.onNodeWithText("需要相机权限").assertDoesNotExist()
    }

    @Test
    fun exampleCardCountsTheSampleAndCanBeHidden() {
        shadowOf(host.context).grantPermissions(Manifest.permission.CAMERA)
        host.login()
        selectCircleOnStart()
        showCamera()
        // The list from the server carries sample pictures on the server.
        compose.waitLooping { viewModel.selectedCategory.value?.image?.startsWith(host.server.baseUrl) == true }

        compose.onNodeWithText("试试示例").performClick()
        // The example's count is whatever the server recorded, read from its single record.
        compose.waitLooping(20_000) { host.server.counts.records.isNotEmpty() }
        val counted = host.server.counts.records.values.single().count
        compose.waitShown("共 $counted 根", 20_000)
        // Clears the result so the camera and its example card come back.
        compose.runOnIdle { viewModel.clearRecognitionResult() }

        compose.onNodeWithContentDescription("关闭示例").performClick()
        // Confirms hiding the card, after which the stored setting must read off.
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("试试示例").assertDoesNotExist()
        compose.waitLooping { runBlocking { !AppSettingsManager(host.context).getExampleImageEnabled() } }
    }
}
