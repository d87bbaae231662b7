/*
 * Tests FormHistoryScreen over forms saved directly through FormRepository, without any login. One
 * test opens a form by clicking it, deletes the other through its confirm dialog, and reads the
 * stored list back. The other test shows that a failed write surfaces as an exception from
 * saveForm.
 */
package com.jason.aismartcount.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.repository.FormRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormHistoryScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * This repository is built on the application context, so it reads and writes the same store
     * as the screen's own repository.
     */
    private val repository = FormRepository(ApplicationProvider.getApplicationContext())

    private fun form(name: String, at: Long) = FormModel(formName = name, companyName = "中建三局", summaryRows = emptyList(), records = emptyList(), notes = "", createdAt = at)

    @Test
    fun formsAreListedOpenedAndDeleted() {
        val first = form("一号楼", 1_000L)
        runBlocking { repository.saveForm(first); repository.saveForm(form("二号楼", 2_000L)) }
        var opened: String? = null
        compose.setContent { FormHistoryScreen(onBack = {}, onFormClick = { opened = it }) }

        compose.waitShown("二号楼")
        compose.onNodeWithText("一号楼").performClick()
        assertEquals(first.id, opened)

        // The second delete button belongs to 二号楼, as the dialog text checked next shows.
        compose.onAllNodesWithContentDescription("删除表单")[1].performClick()
        compose.onNodeWithText("确定删除「二号楼」吗？").assertExists()
        compose.onNodeWithText("删除").performClick()
        compose.waitLooping { compose.onAllNodesWithText("二号楼").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("一号楼"), runBlocking { repository.loadAllForms() }.map { it.formName })
    }

    @Test
    fun aFormThatCannotBeStoredIsNoSavedForm() {
        // A directory made at the forms.json path stops the repository from writing that file, so
        // saveForm must fail. The directory is removed afterwards.
        val file = File(compose.activity.filesDir, "forms.json").apply { mkdirs() }
        assertTrue(runCatching { runBlocking { repository.saveForm(form("一号楼", 1_000L)) } }.isFailure)
        file.delete()
    }
}
