/*
 * Renders forms through PDFGenerator under Robolectric and inspects what was drawn.
 * ShadowPdfDocument.latest keeps the pages of the last document, and each page's canvas is read
 * through ShadowLegacyCanvas's history of ovals and text. The first test checks that 40 record
 * thumbnails split cleanly across page breaks. The second checks that a long note with no spaces
 * wraps within the page's right margin without losing characters.
 */
package com.jason.aismartcount.utils

import androidx.test.core.app.ApplicationProvider
import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.model.FormRecordItem
import com.jason.aismartcount.data.model.FormSummaryRow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import standin.ShadowPdfDocument

@RunWith(RobolectricTestRunner::class)
class PDFGeneratorTest {
    @Test
    fun thumbnailsAfterAPageBreakStayOnTheirPages() {
        // Records 0 to 19 are circle/钢管 and 20 to 39 are wood/方木, with counts 1 to 40 and no image
        // path.
        val records = List(40) { FormRecordItem("r$it", null, if (it < 20) "circle" else "wood", if (it < 20) "钢管" else "方木", it + 1, "2024-05-01 10:00:00") }
        val form = FormModel(
            formName = "一号楼", companyName = "中建三局", notes = "第一批",
            summaryRows = listOf(FormSummaryRow("circle", "钢管", 6.0, 210), FormSummaryRow("wood", "方木", 4.0, 610)),
            records = records
        )

        val file = runBlocking { PDFGenerator(ApplicationProvider.getApplicationContext()).generateFormPDF(form) }.getOrThrow()

        val pages = ShadowPdfDocument.latest!!.pages
        val text = file.readText()
        // The written file must start with the PDF header, and its page tree's /Count must match
        // the number of pages drawn.
        assertTrue(text.startsWith("%PDF") && text.contains("/Count ${pages.size}"))
        // Each thumbnail draws one 16×16 number badge (an oval); nothing else on the pages does.
        val badges = pages.flatMapIndexed { page, p ->
            val canvas = Shadow.extract<ShadowLegacyCanvas>(p.canvas)
            (0 until canvas.ovalPaintHistoryCount).map { page to canvas.getDrawnOval(it).oval }
        }
        // Ten rows of four: two under the table, seven on a full page, one with the notes.
        assertEquals(4, pages.size)
        // 8 + 28 + 4 = 40 badges. One of the four pages draws none, and groupBy leaves it out.
        assertEquals(listOf(8, 28, 4), badges.groupBy { it.first }.values.map { it.size })
        // Each badge top plus 100 points must still fall inside its page's height, so nothing
        // starts within 100 points of a page's bottom edge.
        badges.forEach { (page, oval) -> assertTrue("page $page: $oval", oval.top >= 0f && oval.top + 100f <= pages[page].height) }
    }

    @Test
    fun notesWithoutSpacesWrapInsideThePage() {
        // Seven characters repeated 110 times give 770 characters with no space, so the wrapper
        // must break inside a run of text.
        val notes = "钢管已清点完毕".repeat(110)
        val form = FormModel(formName = "一号楼", companyName = "中建三局", notes = notes, summaryRows = emptyList(), records = emptyList())

        runBlocking { PDFGenerator(ApplicationProvider.getApplicationContext()).generateFormPDF(form) }.getOrThrow()

        val canvas = Shadow.extract<ShadowLegacyCanvas>(ShadowPdfDocument.latest!!.pages.last().canvas)
        // Text drawn after the 备注 heading is taken as the note's lines.
        val texts = (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it) }.dropWhile { it.text != "备注" }.drop(1)
        // Joined back together, the lines equal the note, so wrapping neither drops nor repeats
        // characters.
        assertEquals(notes, texts.joinToString("") { it.text })
        // Each line's right edge must stay within 595.2 − 40 = 555.2.
        texts.forEach { assertTrue(it.text, it.x + it.paint.measureText(it.text) <= 595.2f - 40f) }
    }
}
