/*
 * Tests NoteViewModel's save rules and two NoteRepository edge cases. save() runs saveNote and
 * returns whichever message the view model reports, success or error, so each step asserts the
 * exact text the note page would show. The first test walks the checks in order: login, then a
 * record id, then a usable value. The second saves, reopens and saves again under a German locale.
 * The third reads a note's times from JSON and queries a stopped server.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.MeasurementCategory
import com.jason.aismartcount.data.model.NoteModel
import com.jason.aismartcount.data.repository.NoteRepository
import com.jason.aismartcount.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.addHistoryRecord
import standin.server.notes

@RunWith(RobolectricTestRunner::class)
class NoteRulesTest {
    @get:Rule val host = HostRule()

    private fun viewModel() = NoteViewModel(host.context, NoteRepository(host.context), UserManager(host.context))

    /** Saves and waits for the message the note page would show. */
    private fun NoteViewModel.save(): String {
        var message: String? = null
        // Both callbacks write the same variable, so the helper works whichever path fires;
        // idleUntil waits until one does.
        saveNote({ message = it }, { message = it })
        idleUntil { message != null }
        return message!!
    }

    @Test
    fun aNoteNeedsLoginARecordAndAPositiveValue() {
        val note = viewModel()
        note.initializeNote(5, "根", "1001", "circle")
        note.updateMeasurementValueText("2.5")
        // The value 2.5 is valid, so the refusal comes from the missing login, which is checked
        // first.
        assertEquals("请先登录", note.save())

        host.login()
        note.initializeNote(5, "根", null, "circle")
        // Once logged in, a null record id is refused next.
        assertEquals("识别记录ID缺失，无法保存备注。请重新识别图片。", note.save())

        note.initializeNote(5, "根", "1001", "circle")
        note.updateMeasurementCategory(MeasurementCategory.WEIGHT)
        note.updateMeasurementValueText("abc")
        // Text that does not parse as a number gets the empty-weight message.
        assertEquals("单物品重量不能为空", note.save())
        // None of the three refused saves reached the server.
        assertEquals(0, host.server.notes.notes.size)
    }

    @Test
    @Config(qualifiers = "de") // a comma is the decimal separator
    fun aSecondSaveUpdatesOnlyWhenSomethingChanged() {
        host.login()
        // The note needs a real record on the server for its id to refer to.
        val id = host.server.addHistoryRecord(host.server.users.values.single(), null, "circle", emptyList()).toString()
        val first = viewModel()
        first.initializeNote(5, "根", id, "circle")
        first.updateMeasurementValueText("2.5")
        assertEquals("保存成功", first.save())

        // Opened again: the stored note is loaded, and saving it as it is sends nothing.
        val again = viewModel()
        again.initializeNote(5, "根", id, "circle")
        idleUntil { again.uiState.value.note != null }
        // The stored 2.5 reloads as 2.500: three decimals, with a point even though the locale
        // uses a comma.
        assertEquals("2.500", again.uiState.value.measurementValueText)
        assertEquals("数据未修改", again.save())
        // Changing one field makes the next save an update rather than a new note, and the
        // server's note carries the new unit_name.
        again.updateUnitName("中建三局")
        assertEquals("更新成功", again.save())
        assertEquals("中建三局", host.server.notes.notes.values.single().fields["unit_name"])
    }

    @Test
    fun aReadNoteKeepsItsTimesAndAnUnreachableServerIsNoMissingNote() {
        // Epoch-millisecond times come through unchanged as Long values.
        val note = NoteModel.fromJson("""{"id": "7", "created_at": 1700000000000, "updated_at": 1700000500000}""")!!
        assertEquals(1_700_000_000_000L to 1_700_000_500_000L, note.createdAt to note.updatedAt)

        val token = host.login()
        // Stopping the server after login keeps a valid token but makes the request fail. The
        // result is a failure, not a success carrying no note.
        host.server.shutdown()
        assertTrue(runBlocking { NoteRepository(host.context).getNoteById("7", token) }.isFailure)
    }
}
