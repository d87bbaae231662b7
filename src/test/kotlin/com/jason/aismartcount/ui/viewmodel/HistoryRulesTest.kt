/*
 * Tests HistoryViewModel and HistoryRepository against history records written straight into the
 * test server. The record helper stores one record for the server's only user, at a time set back
 * from the server's clock, and returns its id, so each test logs in first. The cases cover
 * grouping by day with the newest first, collapsing records that share an image URL, and a batch
 * delete the server refuses.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.repository.HistoryRepository
import com.jason.aismartcount.idleUntil
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.addHistoryRecord
import standin.server.history

@RunWith(RobolectricTestRunner::class)
class HistoryRulesTest {
    @get:Rule val host = HostRule()

    private val day = 86_400_000L

    /**
     * The timestamp is the server's now minus the offsets; daysAgo = 1 gives now − 86_400_000 ms.
     * users.values.single() throws unless exactly one user exists.
     */
    private fun record(url: String?, daysAgo: Int = 0, secondsAgo: Int = 0) =
        host.server.addHistoryRecord(host.server.users.values.single(), url, "circle", emptyList(), host.server.now() - daysAgo * day - secondsAgo * 1_000L)

    @Test
    fun recordsAreGroupedByDayNewestFirst() {
        host.login()
        // Records go in out of time order, so the order checked below must come from the
        // timestamps: u4 at 1 s ago lands ahead of u2 at 2 s ago.
        val old = record("u1", daysAgo = 3)
        val today1 = record("u2", secondsAgo = 2)
        val yesterday = record("u3", daysAgo = 1)
        val today2 = record("u4", secondsAgo = 1)
        val viewModel = HistoryViewModel(HistoryRepository())
        viewModel.refresh()
        idleUntil { viewModel.uiState.value.records.size >= 4 }

        val groups = viewModel.getGroupedRecords()
        // Today and yesterday get labels; older days show LocalDate's yyyy-MM-dd text.
        assertEquals(listOf("今天", "昨天", LocalDate.now().minusDays(3).toString()), groups.map { it.date })
        assertEquals(listOf(today2, today1), groups[0].records.map { it.id.toInt() })
        assertEquals(listOf(yesterday, old), groups.drop(1).map { it.records.single().id.toInt() })
    }

    @Test
    fun recordsSharingAnImageShowOnceAsTheNewestId() {
        host.login()
        record("https://img/a.png")
        record(null)
        // The padded URL still counts as a.png, so URLs are compared after trimming.
        val second = record(" https://img/a.png ")
        record(null)
        record("https://img/b.png")

        val page = runBlocking { HistoryRepository().getHistoryRecords().getOrThrow() }

        // Five records go in and four come out. The two a.png records merge, the two without an
        // image stay apart, and total counts the merged page.
        assertEquals(4, page.records.size)
        assertEquals(4, page.total)
        assertEquals(listOf(second), page.records.filter { it.imageUrl?.trim() == "https://img/a.png" }.map { it.id.toInt() })
        assertEquals(2, page.records.count { it.imageUrl == null })
    }

    @Test
    fun aRefusedBatchDeleteIsAFailureThoughItsMessageNamesTheDeletion() {
        host.login()
        val id = record("https://img/a.png")
        // Removing the record on the server side makes the delete ask for an id the server no
        // longer has.
        host.server.history.records.remove(id)

        val result = runBlocking { HistoryRepository().batchDeleteHistoryRecords(listOf(id.toString())) }

        assertEquals("删除失败：记录不存在或已删除", result.exceptionOrNull()?.message)
    }
}
