package com.jason.aismartcount.ui.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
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
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun savedOrderAndVisibilityReachTheCameraList() {
        val repository = MaterialCategoryRepository(host.context)
        // First run: everything visible in the bundled order.
        val first = runBlocking { repository.loadCategories() }
        assertTrue(first.all { it.isVisible })
        val updatedBefore = runBlocking { repository.getCachedUpdatedAt() }

        compose.setContent { CategorySettingsScreen(onDismiss = {}) }
        compose.waitShown("角钢")
        compose.onNodeWithText("编辑").performClick()
        val row = top("角钢") - top("塑料管")
        // One long-press drag takes 角钢 up three rows; then its switch turns it off.
        compose.onNodeWithText("角钢").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(30) { moveBy(Offset(0f, -row * 3 / 30)) }
            up()
        }
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithText("完成").performClick()
        // Saving marks the list changed.
        compose.waitLooping { runBlocking { repository.getCachedUpdatedAt() } != updatedBefore }

        val list = runBlocking { repository.loadCategories() }
        assertEquals(listOf("circle", "angle", "square", "steel", "plastic"), list.take(5).map { it.id })
        assertFalse(list.first { it.id == "angle" }.isVisible)
    }
}
