/*
 * Feeds three server history records into FormSelectionManager, opens the form creation screen on
 * them, fills in the name, company and one group length, removes one record and saves. The saved
 * form is read back through FormRepository: its name and company, the two remaining records,
 * summary groups sorted by name, and the 6 m length on 钢管. Between removal and save it also checks
 * a screen message's position against the save button.
 */
package com.jason.aismartcount.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.FormSelectionManager
import com.jason.aismartcount.data.repository.FormRepository
import com.jason.aismartcount.data.repository.HistoryRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormCreationScreenTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Bounds are in root coordinates and are only compared with each other.
     */
    private fun bounds(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot

    @Test
    fun selectedRecordsBecomeASavedForm() {
        host.login()
        host.recognized("circle", count = 3)
        host.recognized("circle", count = 5)
        host.recognized("wood", count = 4)
        // The screen takes its records from this selection, so it must be set before setContent.
        // The records are fetched from the server through HistoryRepository after login.
        FormSelectionManager.setSelectedRecords(runBlocking { HistoryRepository().getHistoryRecords().getOrThrow().records })
        var saved = false
        compose.setContent { FormCreationScreen(onDismiss = {}, onFormSaved = { saved = true }) }

        compose.waitShown("总计")
        compose.onNode(hasSetTextAction() and hasText("请输入表单名称")).performTextInput("一号楼")
        compose.onNode(hasSetTextAction() and hasText("请输入公司名称")).performTextInput("中建三局")
        // Group lengths: 方木 first, then 钢管 (sorted by name); the 钢管 group gets 6 m.
        compose.onAllNodes(hasSetTextAction() and hasText("0.00"))[1].performTextReplacement("6")
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(3)
        // Removing the third record leaves two, as the 移除记录（共2条） entry and the two saved records
        // confirm. Both groups survive, so the removed record was one of the two circle (钢管)
        // records.
        compose.onAllNodesWithText("×")[2].performClick()
        // A message of the screen shows above the save button, not under it.
        compose.onNodeWithContentDescription("删除记录").performClick()
        compose.onNodeWithText("移除记录（共2条）").performClick()
        compose.waitShown("点击缩略图右上角的 × 即可从表单移除该记录")
        assertTrue(bounds("点击缩略图右上角的 × 即可从表单移除该记录").bottom <= bounds("保存表单").top)
        compose.onNodeWithText("保存表单").performClick()

        // Saving is asynchronous. Once onFormSaved has fired, the repository holds exactly one
        // form.
        compose.waitLooping { saved }
        val form = runBlocking { FormRepository(host.context).loadAllForms() }.single()
        assertEquals("一号楼" to "中建三局", form.formName to form.companyName)
        assertEquals(2, form.records.size)
        assertEquals(listOf("方木", "钢管"), form.summaryRows.map { it.categoryName })
        assertEquals(6.0, form.summaryRows.single { it.categoryName == "钢管" }.length, 0.0)
    }
}
