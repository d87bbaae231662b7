/*
 * Covers HistoryScreen's record and form tabs on a fixed 400×900 dp screen against the host's
 * server. The callbacks given to the screen only bump counters or store what they receive, so each
 * test can check which navigation happened. State is checked through the activity's
 * HistoryViewModel as well as the visible text. Several tests delete records on the server behind
 * the screen's back to force failed deletes.
 */
package com.jason.aismartcount.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.FormSelectionManager
import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.model.HistoryRecord
import com.jason.aismartcount.data.repository.FormRepository
import kotlinx.coroutines.runBlocking
import com.jason.aismartcount.ui.viewmodel.HistoryViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.history

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class HistoryScreenTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private var login = 0
    private var settings = 0
    private var formRecords: List<HistoryRecord>? = null

    /**
     * Looked up on each use from the activity's store; the assertions treat it as the screen's own
     * view model.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[HistoryViewModel::class.java]

    private var formOpened: String? = null

    /**
     * The callbacks go by position: the second counts login requests, the fourth keeps an opened
     * form id, the fifth keeps records sent to form creation, and the sixth counts settings opens.
     */
    private fun open() = compose.setContent {
        HistoryScreen({}, { login++ }, {}, { formOpened = it }, { formRecords = it }, { settings++ }, {})
    }

    private fun gone(text: String) = compose.waitLooping { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun notLoggedInAsksToLogIn() {
        open()
        compose.waitShown("登录后查看识别记录")
        compose.onNodeWithText("去登录").performClick()
        assertEquals(1, login)
    }

    @Test
    fun recordsComeByDayAndPageByPageUpToFifty() {
        host.login()
        // Counts run from 1 to 70. The first 30 are dated today and the other 40 yesterday, so
        // both day headings appear.
        repeat(70) { host.recognized(count = it + 1, daysAgo = if (it < 30) 0 else 1) }
        open()
        compose.waitShown("今天")
        repeat(5) {
            // The record list is told apart from the chip row because it holds text containing 根.
            // Scrolling it to the footer key loads the next page, and each pass waits for loading
            // to end.
            compose.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("根", substring = true))).performScrollToKey("footer")
            compose.waitLooping { !viewModel.uiState.value.isLoading }
        }
        compose.waitShown("没有更多记录了")
        // Only 50 of the 70 records are loaded and hasMore is false, so paging stops at fifty even
        // though the server holds more.
        assertEquals(50, viewModel.uiState.value.records.size)
        assertFalse(viewModel.uiState.value.hasMore)
        assertEquals(listOf("今天", "昨天"), viewModel.getGroupedRecords().map { it.date })
    }

    @Test
    fun categoryChipFiltersAndGearOpensSettings() {
        host.login()
        host.recognized("circle", count = 3)
        host.recognized("wood", count = 4)
        open()
        compose.waitShown("3根")
        compose.onNode(hasScrollToKeyAction() and hasAnyDescendant(hasText("全部"))).performScrollToKey("wood")
        // hasParent picks the chip inside the scrollable chip row rather than any other 方木 text on
        // the screen.
        compose.onNode(hasText("方木") and hasParent(hasScrollToKeyAction())).performClick()
        gone("3根")
        compose.waitShown("4根")
        compose.onNodeWithContentDescription("品类设置").performClick()
        compose.waitLooping { settings == 1 }
    }

    @Test
    fun swipedRecordIsDeletedOrPutBackWhenRefused() {
        host.login()
        // hoursAgo equals the count, so the newest record has count 1 and the list runs 1, 2, 3.
        val ids = (1..3).map { host.recognized(count = it, hoursAgo = it) }
        open()
        compose.waitShown("2根")
        compose.onNodeWithText("2根").performTouchInput { swipeLeft() }
        compose.onNodeWithText("确定要删除\n这条记录吗？").assertExists()
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        gone("2根")
        // The row goes at once; the server's delete follows.
        compose.waitLooping { host.server.history.records[ids[1]] == null }

        host.server.history.records.remove(ids[0])   // gone on the server meanwhile
        compose.onNodeWithText("1根").performTouchInput { swipeLeft() }
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        compose.waitShown("删除失败")
        // The refused row comes back in place, so the view model again lists counts 1 and 3.
        assertEquals(listOf(1, 3), viewModel.uiState.value.records.map { it.totalCount })
    }

    @Test
    fun editModeBatchDeletesAndCreatesAForm() {
        host.login()
        val ids = (1..3).map { host.recognized(count = it, hoursAgo = it) }
        open()
        compose.waitShown("3根")
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("3根").performClick()
        compose.onNodeWithText("生成表单").performClick()
        // Only the 3根 record was selected, so the callback gets just ids[2]'s record. The same
        // list sits in FormSelectionManager for the creation screen.
        assertEquals(listOf(ids[2].toString()), formRecords?.map { it.id })
        assertEquals(formRecords, FormSelectionManager.getSelectedRecords())

        // Deleting ids[0] on the server first makes one of the three batch deletes fail.
        host.server.history.records.remove(ids[0])
        compose.onNodeWithText("全选").performClick()
        compose.onNodeWithText("删除(3)").performClick()
        compose.onNodeWithText("确定删除选中的3条记录吗？").assertExists()
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        compose.waitShown("部分删除失败：1条记录删除失败")
        assertTrue(host.server.history.records.isEmpty())
        // The two accepted deletes empty the server, while the failed count-1 record stays in the
        // list.
        assertEquals(listOf(1), viewModel.uiState.value.records.map { it.totalCount })
    }

    @Test
    fun formTabListsTheSavedFormsAndOpensOne() {
        val form = FormModel(formName = "一号楼", companyName = "", summaryRows = emptyList(), records = emptyList(), notes = "")
        runBlocking { FormRepository(host.context).saveForm(form) }
        open()
        compose.onNodeWithText("制单记录").performClick()
        compose.waitShown("一号楼")
        compose.onNodeWithText("一号楼").performClick()
        assertEquals(form.id, formOpened)
    }
}
