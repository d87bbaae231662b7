/*
 * Robolectric tests that run under a plain Application. One checks that the build's string,
 * launcher icon and bundled categories asset load. The other checks that UmengShareHelper refuses
 * an empty image file but sends a non-empty one to WeChat.
 */
package com.jason.aismartcount

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.jason.aismartcount.data.model.MaterialCategoriesResponse
import com.jason.aismartcount.utils.UmengShareHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The config replaces the app's own Application with the base class, so no custom Application code
 * runs for these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuildHarnessTest {

    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun appResourcesAndAssetsResolve() {
        assertEquals("智能点数", context.getString(R.string.app_name))
        assertNotNull(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
        val bundled = context.assets.open("material_categories.json").bufferedReader().use {
            Gson().fromJson(it, MaterialCategoriesResponse::class.java)
        }
        // The bundled JSON must contain at least one category, and every category in it must be
        // visible.
        assertTrue(bundled.categories.isNotEmpty() && bundled.categories.all { it.isVisible })
    }

    @Test
    fun resultImageGoesToWeChatOnlyWhenTheFileHasContent() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Registers the WeChat package with the shadow package manager, so a share aimed at that
        // package has an installed target.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })

        var incomplete = 0
        // A zero-byte file: the share must report incomplete exactly once, show the invalid-image
        // toast and start no activity.
        val empty = File(context.cacheDir, "empty.png").apply { writeBytes(ByteArray(0)) }
        UmengShareHelper.shareImageToWeChatCircle(activity, empty, onIncomplete = { incomplete++ })
        assertEquals(1, incomplete)
        assertEquals("分享图片无效，请重新生成", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Three arbitrary bytes are enough, because the test relies only on the file being
        // non-empty, not on it decoding as an image.
        val image = File(context.cacheDir, "result.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        UmengShareHelper.shareImageToWeChat(activity, image)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.tencent.mm", sent.`package`)
        // The stream extra must carry a Uri, but its value is not checked.
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
    }
}
