/*
 * Drives the category settings sheet on a fixed 411×891 dp screen: one row is dragged up and
 * switched off in edit mode, and a repository built on the same context must then load the new
 * order and visibility. The repository's updated-at stamp is read before the UI runs, so the test
 * can wait for the save to land before it reads the list back.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The settings sheet saves through saveCategoryPreferences and marks the list changed; the camera's
 * list (the repository's) then follows the saved order and visibility.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CategorySettingsScreenTest {
    /**
     * Order 0 makes the host rule the outer rule, so it is applied before the compose rule starts.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun savedOrderAndVisibilityReachTheCameraList() {
        val repository = MaterialCategoryRepository(host.context)
        // First run: everything visible in the bundled order.
        val first = runBlocking { repository.loadCategories() }
        assertTrue(first.all { it.isVisible })
        // This value is read before any UI action, so a changed value can only come from the
        // sheet's save.
        val updatedBefore = runBlocking { repository.getCachedUpdatedAt() }

        compose.setContent { CategorySettingsScreen(onDismiss = {}) }
        compose.waitShown("角钢")
        compose.onNodeWithText("编辑").performClick()
        // One long-press drag takes 角钢 up three rows, sent as a device sends it: a move a frame.
        // The list swaps once the drag passes half its 48 dp row, so ten 10 dp moves make three
        // swaps of 30 dp each. Then its switch turns it off.
        val angle = compose.onNodeWithText("角钢")
        angle.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(600) // past the long-press timeout
        repeat(10) {
            angle.performTouchInput { moveBy(Offset(0f, -10.dp.toPx())) }
            compose.mainClock.advanceTimeByFrame()
        }
        angle.performTouchInput { up() }
        // After the drag, 角钢 sits in the second row, so the second switch is its own.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("完成").performClick()
        // Saving marks the list changed.
        compose.waitLooping { runBlocking { repository.getCachedUpdatedAt() } != updatedBefore }

        val list = runBlocking { repository.loadCategories() }
        // The assertion fixes the starting order: 角钢 moves from index 4 to index 1 after three
        // swaps, and square, steel and plastic each shift down one place.
        assertEquals(listOf("circle", "angle", "square", "steel", "plastic"), list.take(5).map { it.id })
        assertFalse(list.first { it.id == "angle" }.isVisible)
    }
}
