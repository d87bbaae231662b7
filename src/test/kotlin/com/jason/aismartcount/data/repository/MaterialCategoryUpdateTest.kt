/*
 * Follows MaterialCategoryRepository through one update cycle against the server. It starts from
 * the bundled list, gets a 200 download, then a 304 that keeps the cache. Next comes a check
 * skipped inside the six-hour interval, and finally a forced check that brings the changed list.
 * host.server.materials.listCalls records the status of every list request, so its length shows
 * whether the server was contacted at all.
 */
package com.jason.aismartcount.data.repository

import android.content.Context
import com.google.gson.JsonParser
import com.jason.aismartcount.HostRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.materials
import standin.server.publishMaterialCategories

@RunWith(RobolectricTestRunner::class)
class MaterialCategoryUpdateTest {
    @get:Rule val host = HostRule()

    private val repository get() = MaterialCategoryRepository(host.context)

    @Test
    fun listIsKeptOn304CheckedAtMostEverySixHoursAndReplacedWhenTheServerChanges() = runBlocking {
        // Clears material_prefs so that a list or check time saved by an earlier test in the same
        // JVM is not read.
        host.context.getSharedPreferences("material_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        // Before any update the bundled list stands, without the server's search keywords.
        assertTrue(repository.loadCategories().first { it.id == "circle" }.searchKeywords!!.isEmpty())

        // The explicit update receives 200 and returns the server list, which carries search
        // keywords.
        val fresh = repository.updateCategoriesFromServer().getOrThrow()
        assertTrue("脚手架管" in fresh.first { it.id == "circle" }.searchKeywords!!)

        // Same list on the server: 304, the cache stays, updatedAt does not move.
        assertEquals(false, repository.autoRefreshFromServerIfNeeded().getOrThrow())
        assertEquals(listOf(200, 304), host.server.materials.listCalls)
        assertTrue("脚手架管" in repository.loadCategories().first { it.id == "circle" }.searchKeywords!!)

        host.server.publishMaterialCategories { list ->
            list.add(JsonParser.parseString(
                """{"id":"rebar_cage","name":"钢筋笼","image":"/material-images/rebar_cage.jpg","unit":"根","is_visible":true,"group_name":"管材","display_order":12}"""
            ))
        }
        // Within six hours of the last check the server is not asked again.
        assertEquals(false, repository.autoRefreshFromServerIfNeeded().getOrThrow())
        assertEquals(2, host.server.materials.listCalls.size)
        // The newly published category stays unseen until a check actually runs.
        assertFalse(repository.loadCategories().any { it.id == "rebar_cage" })

        // Past the interval the changed list comes with 200 and replaces the cache.
        assertEquals(true, repository.autoRefreshFromServerIfNeeded(minIntervalMs = 0).getOrThrow())
        assertEquals(listOf(200, 304, 200), host.server.materials.listCalls)
        assertTrue(repository.loadCategories().any { it.id == "rebar_cage" })
    }
}
