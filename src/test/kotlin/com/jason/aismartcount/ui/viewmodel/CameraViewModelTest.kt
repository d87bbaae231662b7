package com.jason.aismartcount.ui.viewmodel

import android.os.Looper
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraViewModelTest {
    @get:Rule val host = HostRule()

    private fun selectedOnStart(): String? {
        val viewModel = CameraViewModelFactory(host.context).create(CameraViewModel::class.java)
        val deadline = System.currentTimeMillis() + 5_000
        while (viewModel.materialCategories.value.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return viewModel.selectedCategory.value?.id
    }

    @Test
    fun startSelectsTheFirstFavouriteElseTheLastUsedMaterialButNeverManualCount() {
        val repository = MaterialCategoryRepository(host.context)
        assertNull(selectedOnStart())

        repository.saveLastSelectedCategoryId("manual_count")
        assertNull(selectedOnStart())

        repository.saveLastSelectedCategoryId("steel")
        assertEquals("steel", selectedOnStart())

        repository.toggleFavorite("wood", true)
        repository.toggleFavorite("square", true)
        assertEquals("square", selectedOnStart())
    }
}
