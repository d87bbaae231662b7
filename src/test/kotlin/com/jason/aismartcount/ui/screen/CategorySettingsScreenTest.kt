package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.MaterialCategoryPreferencesManager
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The settings sheet saves through saveCategoryPreferences and marks the list changed; the camera's
 * list (the repository's) then follows the saved order and visibility.
 */
@RunWith(RobolectricTestRunner::class)
class CategorySettingsScreenTest {
    @get:Rule val host = HostRule()

    @Test
    fun savedOrderAndVisibilityReachTheCameraList() = runBlocking {
        val repository = MaterialCategoryRepository(host.context)
        val preferences = MaterialCategoryPreferencesManager(host.context)
        // First run: everything visible in the bundled order.
        val first = repository.loadCategories()
        assertTrue(first.all { it.isVisible })
        val updatedBefore = repository.getCachedUpdatedAt()

        // As the sheet does on 完成: 方管 moved below 钢筋, 角钢 switched off.
        val edited = first.toMutableList().apply { add(2, removeAt(1)) }
            .map { if (it.id == "angle") it.copy(isVisible = false) else it }
        assertTrue(preferences.saveCategoryPreferences(edited))
        repository.markCategorySettingsChanged()

        val list = repository.loadCategories()
        assertEquals(listOf("circle", "steel", "square", "plastic", "angle"), list.take(5).map { it.id })
        assertFalse(list.first { it.id == "angle" }.isVisible)
        assertNotEquals(updatedBefore, repository.getCachedUpdatedAt())
    }
}
