/*
 * Tests the material picker sheet wired the way the camera wires it: a list backed by the
 * repository, a saved choice, and a sheet that closes on dismiss. categories, selectedId and
 * showing are Compose state, so callbacks that change them recompose the content set in setUp, and
 * closing the sheet swaps it for a line naming the choice. A favourite toggle reloads the list
 * from the repository, so the stars show what was stored. One test signs in and loads the server's
 * list to exercise search and the click event it reports.
 */
package com.jason.aismartcount.ui.components

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import com.jason.aismartcount.ui.screen.waitLooping
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.materials

@RunWith(RobolectricTestRunner::class)
class MaterialTypePickerTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * lazy, so the repository is built only after the host rule has set up the context.
     */
    private val repository by lazy { MaterialCategoryRepository(host.context) }
    /**
     * Compose state, so writes from callbacks or from the test recompose the content.
     */
    private var categories by mutableStateOf(emptyList<MaterialCategory>())
    private var selectedId by mutableStateOf<String?>(null)
    private var showing by mutableStateOf(true)

    @Before
    fun setUp() {
        // Clears both preference files by name. commit writes synchronously, so the load below
        // sees empty preferences.
        for (prefs in listOf("material_prefs", "material_search_prefs")) {
            host.context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit()
        }
        categories = runBlocking { repository.loadCategories() }
        // The camera's part: its list, its choice saved by the repository, the sheet over it.
        compose.setContent {
            if (showing) {
                MaterialTypePicker(
                    categories = categories,
                    selectedCategoryId = selectedId,
                    onDismiss = { showing = false },
                    onSelect = {
                        repository.saveLastSelectedCategoryId(it.id)
                        selectedId = it.id
                    },
                    onToggleFavorite = {
                        repository.toggleFavorite(it.id, !it.isFavorite)
                        categories = runBlocking { repository.loadCategories() }
                    },
                )
            } else {
                // Shown once the sheet is dismissed. It names the selected category, or prints
                // null if no category matches.
                Text("已选 ${categories.firstOrNull { it.id == selectedId }?.name}")
            }
        }
    }

    /**
     * Finds the star inside one material's row: a node with the star's description that sits below
     * a node carrying that name.
     */
    private fun star(name: String, description: String = "设为常用") =
        compose.onNode(hasContentDescription(description) and hasAnyAncestor(hasText(name)))

    @Test
    fun pickingAMaterialClosesTheSheetAndSavesTheChoice() {
        // The extra matchers narrow the match to one clickable node that is not a scroll
        // container.
        compose.onNode(hasText("盘扣") and hasClickAction() and !hasScrollAction()).performClick()
        compose.onNodeWithText("盘扣立杆").performClick()

        compose.waitUntil(3_000) { !showing }
        compose.onNodeWithText("已选 盘扣立杆").assertExists()
        // The picked item's id must have been saved as the last choice.
        assertEquals("upright", repository.getLastSelectedCategoryId())
    }

    @Test
    fun starredMaterialIsListedUnderFavouritesButManualCountHasNoStar() {
        compose.onNodeWithText("常用").performClick()
        // There are no favourites yet, since setUp cleared the preferences.
        compose.onNodeWithText("暂无常用").assertExists()
        compose.onNodeWithText("全部").performClick()

        star("钢筋").performClick()
        // The manual-count entry has no star to find.
        star("手动计数").assertDoesNotExist()
        compose.onNodeWithText("常用").performClick()

        star("钢筋", "已设为常用").assertExists()
        // The favourites tab lists only starred materials.
        compose.onNodeWithText("方管").assertDoesNotExist()
        // The reload in onToggleFavorite put the stored flag back into categories.
        assertTrue(categories.first { it.id == "steel" }.isFavorite)
    }

    @Test
    fun searchResultIsPickedAndItsClickReported() {
        // Updating the list from the server needs a signed-in user.
        host.login()
        // The server's list carries the search keywords.
        categories = runBlocking { repository.updateCategoriesFromServer().getOrThrow() }
        compose.onNodeWithContentDescription("搜索材料").performClick()
        compose.onNodeWithText("🔥  热门搜索").assertExists()
        // The server's hot terms replace the built-in ones it has enough of.
        compose.waitUntil(3_000) { compose.onAllNodesWithText("布料卷").fetchSemanticsNodes().isEmpty() }

        // Types into the only editable field, which is the search box.
        compose.onNode(hasSetTextAction()).performTextInput("脚手架")
        // Picks a clickable result row that carries both texts.
        compose.onNode(hasText("钢管") and hasText("管材") and hasClickAction()).performClick()

        compose.waitUntil(3_000) { !showing }
        assertEquals("circle", selectedId)
        // The click event reaches the server after the sheet closes, so the test waits for it.
        compose.waitLooping(5_000) { host.server.materials.events.isNotEmpty() }
        val event = host.server.materials.events.single()
        assertEquals("result_click", event.get("event").asString)
        assertEquals("circle", event.get("category_id").asString)
        // The event must carry a search session id that is not blank.
        assertFalse(event.get("search_session_id").asString.isBlank())
    }
}
