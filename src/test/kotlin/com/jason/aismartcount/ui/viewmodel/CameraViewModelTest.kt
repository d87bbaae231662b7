/*
 * Checks which material category CameraViewModel preselects at start, given what
 * MaterialCategoryRepository has stored. selectedOnStart builds a fresh view model for each case,
 * so every case rereads the stored favourites and last-used id. It then waits for the category
 * list to load before reading the choice.
 */
package com.jason.aismartcount.ui.viewmodel

import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import com.jason.aismartcount.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraViewModelTest {
    @get:Rule val host = HostRule()

    private fun selectedOnStart(): String? {
        val viewModel = CameraViewModelFactory(host.context).create(CameraViewModel::class.java)
        // The choice is read only after the categories have loaded, so a null here means nothing
        // was chosen rather than not yet loaded.
        idleUntil { viewModel.materialCategories.value.isNotEmpty() }
        return viewModel.selectedCategory.value?.id
    }

    @Test
    fun startSelectsTheFirstFavouriteElseTheLastUsedMaterialButNeverManualCount() {
        val repository = MaterialCategoryRepository(host.context)
        assertNull(selectedOnStart())

        repository.saveLastSelectedCategoryId("manual_count")
        // A stored manual_count still leaves nothing selected.
        assertNull(selectedOnStart())

        repository.saveLastSelectedCategoryId("steel")
        assertEquals("steel", selectedOnStart())

        repository.toggleFavorite("wood", true)
        repository.toggleFavorite("square", true)
        // Favourites win over the last-used steel. Of wood and square, favourited in that order,
        // square is chosen, so the first favourite is not the first one toggled.
        assertEquals("square", selectedOnStart())
    }
}
