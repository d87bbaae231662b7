/*
 * Logs in, creates a four-item recognition on the server, and saves a note for it keyed by the
 * record id, then opens HistoryDetailScreen on that id. The screen must show the count with its
 * unit and the company from the note. The edit button must hand the same record id to onNoteClick.
 */
package com.jason.aismartcount.ui.screen

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.model.MeasurementCategory
import com.jason.aismartcount.data.repository.NoteRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryDetailScreenTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun detailShowsTheCountAndNoteAndOpensTheNote() {
        val token = host.login()
        // recognized returns an Int id, while the screen and the note both take it as a string.
        val id = host.recognized(count = 4).toString()
        runBlocking {
            NoteRepository(host.context).saveOrUpdateNote(4, "根", MeasurementCategory.LENGTH, 2.5, "中建三局", null, id, "circle", token).getOrThrow()
        }
        var opened: String? = null
        compose.setContent { HistoryDetailScreen(id, onBackClick = {}, onNoteClick = { opened = it }) }

        compose.waitShown("数量：4 根")
        compose.waitShown("企业名称：中建三局")
        compose.onNodeWithContentDescription("编辑备注").performClick()
        assertEquals(id, opened)
    }
}
