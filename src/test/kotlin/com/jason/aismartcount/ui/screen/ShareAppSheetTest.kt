/*
 * Checks the share sheet end to end. The test server is given its own WeChat title and copy-link
 * text, ShareConfigRepository fetches them, and ShareAppSheet is shown with that config while the
 * shadow package manager lists WeChat. The `showing` state both keeps the sheet composed and
 * records its dismiss callback, so each tap counts as finished once the sheet has closed itself.
 * Copying must leave the server's link text on the clipboard. Tapping WeChat must start an
 * activity addressed to WeChat whose text joins the server's title with the fallback description
 * and link.
 */
package com.jason.aismartcount.ui.screen

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.repository.ShareConfigRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.updateShareConfig

@RunWith(RobolectricTestRunner::class)
class ShareAppSheetTest {
    @get:Rule(order = 0) val host = HostRule()
    /**
     * Order 0 makes HostRule the outer rule, so its server and context are ready before the
     * compose rule launches its activity.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun sheetSharesTheServersTextsToWeChatAndCopiesItsLink() {
        host.server.updateShareConfig(
            texts = arrayOf("wechat_title" to "点数神器", "copy_link_text" to "快来试试 https://count.example/s/1")
        )
        // The config is read once, after the server update, so the sheet is built from these
        // texts.
        val config = runBlocking { ShareConfigRepository().getShareConfig() }
        // WeChat is on the device.
        shadowOf(host.context.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        var showing by mutableStateOf(true)
        compose.setContent { if (showing) ShareAppSheet(config) { showing = false } }

        compose.onNodeWithText("复制链接").performClick()
        // If the sheet has not dismissed itself within 3000 ms, waitUntil throws and the test
        // fails.
        compose.waitUntil(3_000) { !showing }
        val clipboard = host.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("快来试试 https://count.example/s/1", clipboard.primaryClip!!.getItemAt(0).text)

        // This recomposes the same sheet, with the same config, for the second action.
        showing = true
        compose.onNodeWithText("微信").performClick()
        compose.waitUntil(3_000) { !showing }
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals("com.tencent.mm", intent.`package`)
        // With the server's title "点数神器", the text starts "点数神器\n" followed by the default
        // description and ends with the default link, which is what a title\ndescription\nurl
        // layout gives.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)!!
        // The WeChat title is the server's own; the description and link fall back to its shared ones.
        assertTrue(text, text.startsWith("点数神器\n拍照自动点数"))
        assertTrue(text, text.endsWith("https://www.smart-count.example/app"))
    }
}
