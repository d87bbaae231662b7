/*
 * Tests NoteScreen, which saves a note against a count record. A history record is added straight
 * to the server held by HostRule, the screen is opened with that record's id, and each test fills
 * in and saves the form, then reads the note back from the server. HostRule is the outer rule
 * (order 0), so the server and login are in place before the Compose activity starts.
 */
package com.jason.aismartcount.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.UnitNameManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.addHistoryRecord
import standin.server.notes

@RunWith(RobolectricTestRunner::class)
class NoteScreenTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A local poll with the 10-second default timeout; it passes once any node shows exactly this
     * text.
     */
    private fun waitShown(text: String) =
        compose.waitLooping { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * "记录" must also be clickable, which tells the save button apart from other nodes with the
     * same text.
     */
    private fun save() = compose.onNode(hasText("记录") and hasClickAction()).performClick()

    @Test
    fun lengthIsSavedForTheRecord() {
        host.login()
        val user = host.server.users.values.single()
        // The record has seven dots, so the note is expected to save a quantity of 7 without any
        // input.
        val id = host.server.addHistoryRecord(user, null, "circle", List(7) { mapOf("x" to it * 10f, "y" to 5f, "r" to 3f, "confidence" to 0.9) })
        compose.setContent { NoteScreen(countConvertId = id.toString(), onDismiss = {}) }

        // The length field starts at "0.000", and saving with that value is expected to be refused
        // with the empty-length message.
        waitShown("0.000")
        save()
        waitShown("单物品长度不能为空")

        // The field is found by its current text and its whole content replaced, not added to.
        compose.onNodeWithText("0.000").performTextReplacement("2.5")
        save()
        waitShown("保存成功")
        val note = host.server.notes.notes.values.single()
        assertEquals(id.toString(), note.countConvertId)
        // The length arrives as the Double 2.5 and the count as the Int 7 in the note's fields
        // map, so the types must match for assertEquals.
        assertEquals(2.5, note.fields["measurement_value"])
        assertEquals(7, note.fields["quantity"])
    }

    @Test
    fun companyNamesAreKeptOnTheDeviceAndSentWithTheNote() {
        host.login()
        // The record has no dots, because this test only checks the company name.
        val id = host.server.addHistoryRecord(host.server.users.values.single(), null, "circle", emptyList())
        compose.setContent { NoteScreen(countConvertId = id.toString(), onDismiss = {}) }

        waitShown("选择或输入企业名称")
        compose.onNodeWithText("选择或输入企业名称").performClick()
        compose.onNodeWithText("新增企业名称").performClick()
        // The surrounding spaces are deliberate: both the list on the device and the sent note are
        // expected to hold the trimmed name.
        compose.onNode(hasSetTextAction() and hasText("请输入企业名称")).performTextInput("  中建三局 ")
        compose.onNodeWithText("确定").performClick()
        waitShown("中建三局")
        // A length is set so the save gets past the length check.
        compose.onNodeWithText("0.000").performTextReplacement("3")
        save()

        waitShown("保存成功")
        // Read through UnitNameManager.getInstance, the names on the device must be exactly the
        // one trimmed name.
        assertEquals(listOf("中建三局"), runBlocking { UnitNameManager.getInstance(host.context).getUnitNames() })
        assertEquals("中建三局", host.server.notes.notes.values.single().fields["unit_name"])
    }
}
