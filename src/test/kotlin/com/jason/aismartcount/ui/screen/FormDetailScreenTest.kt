/*
 * Saves a two-record form straight to FormRepository, opens FormDetailScreen by its id, and checks
 * the header, the computed total and the record numbering. Pressing share must start a chooser
 * whose inner intent carries a PDF through the app's FileProvider. The file it names in the cache
 * dir must begin with the PDF signature.
 */
package com.jason.aismartcount.ui.screen

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.model.FormRecordItem
import com.jason.aismartcount.data.model.FormSummaryRow
import com.jason.aismartcount.data.repository.FormRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FormDetailScreenTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun formIsShownAndSharedAsPdf() {
        val form = FormModel(
            formName = "一号楼", companyName = "中建三局", notes = "",
            summaryRows = listOf(FormSummaryRow("circle", "钢管", 6.0, 8)),
            records = listOf(FormRecordItem("11", null, "circle", "钢管", 3, "2024-05-01 10:00:00"), FormRecordItem("12", null, "circle", "钢管", 5, "2024-05-01 11:00:00"))
        )
        // The form is saved before setContent, so the screen finds it on its first load by id.
        runBlocking { FormRepository(compose.activity).saveForm(form) }
        compose.setContent { FormDetailScreen(form.id, onBack = {}, onFeedback = {}) }

        compose.waitShown("公司名称：中建三局")
        // The one summary row has length 6.0 and count 8, and 6.0 × 8 gives the 48.00 shown.
        compose.onNodeWithText("48.00").assertExists()
        // The row's two records are numbered 1 and 2.
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithContentDescription("分享PDF").performClick()
        // Sharing takes time, so the loop waits until the shadow activity has recorded a started
        // intent before reading it.
        compose.waitLooping { shadowOf(compose.activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("分享表单", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", share.type)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.jason.aismartcount.fileprovider", uri.authority)
        // The file is looked up by the Uri's last segment directly in cacheDir, so the PDF must be
        // written at the top level of the cache dir.
        val pdf = java.io.File(compose.activity.cacheDir, uri.lastPathSegment!!)
        assertEquals("%PDF", pdf.readText().take(4))
    }
}
