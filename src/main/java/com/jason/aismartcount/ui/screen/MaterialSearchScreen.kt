/*
 * Full-screen material search over a category list, driven by a MaterialSearchViewModel that holds
 * the query, the results and the selected group, and is created fresh for each session. The screen
 * reads uiState and picks one of three layouts. With no query it shows hot terms, group filter
 * chips and a 3-column grid of grouped categories. With matches it shows a list of direct results.
 * With no matches it shows similar or fallback cards in pairs, plus an optional feedback button.
 * Result taps go through pick, which records the click before handing the category to
 * onSelectCategory. Taps in the idle grid call onSelectCategory directly. The helper composables
 * below draw the chips, titles, cards and rows.
 */
package com.jason.aismartcount.ui.screen

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.MaterialNamedGroup
import com.jason.aismartcount.data.model.namedGroups
import com.jason.aismartcount.ui.components.MaterialCategoryCard
import com.jason.aismartcount.ui.components.PickerSheetBg
import com.jason.aismartcount.ui.components.PickerTextMuted
import com.jason.aismartcount.ui.viewmodel.MaterialSearchViewModel
import java.util.UUID

/**
 * Public so other screens can match the search text colour.
 */
val SearchPrimaryText = Color(0xFF1C1C1E)
/**
 * Accent used for selected chips, the selected result name and the feedback link.
 */
val SearchAccent = Color(0xFF007AFF)
/**
 * Orange used only by SearchChip to mark hot terms.
 */
private val SearchHot = Color(0xFFFF6A00)

/**
 * 材料搜索：空查询时显示热门搜索与按分组浏览；有查询时显示直接结果，无结果时显示相似材料或推荐。
 * 选中结果交给 [onSelectCategory]（由选择面板关闭搜索与面板并选中）。
 */
@Composable
fun MaterialSearchScreen(
    allCategories: List<MaterialCategory>,
    currentCategoryId: String,
    onDismiss: () -> Unit,
    onSelectCategory: (MaterialCategory) -> Unit,
    onToggleFavorite: (MaterialCategory) -> Unit,
    onFeedbackRequested: (() -> Unit)?,
) {
    // MaterialSearchViewModel.Factory takes an Application, so the application context is cast
    // before the factory is built.
    val application = LocalContext.current.applicationContext as Application
    // remember keeps this id for as long as the screen stays in composition; re-entering creates a
    // new id and therefore a new session.
    val sessionId = remember { UUID.randomUUID().toString() }
    // Keying by the session id gives each search session its own ViewModel instance instead of
    // reusing one from the owner's store. allCategories seeds it, and later changes arrive through
    // updateCategories.
    val searchViewModel: MaterialSearchViewModel = viewModel(
        key = "material_search_$sessionId",
        factory = MaterialSearchViewModel.Factory(application, sessionId, allCategories),
    )
    // Every layout decision below reads this single state snapshot.
    val state by searchViewModel.uiState.collectAsState()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed only on searchViewModel, so the action keeps the onDismiss, focus manager and keyboard
    // it was created with. The same action serves the back arrow and the system back gesture.
    val onBack = remember(searchViewModel) { SearchExitAction(searchViewModel, onDismiss, focusManager, keyboard) }
    // Runs again whenever allCategories changes by equality, pushing the new list into the
    // ViewModel.
    LaunchedEffect(allCategories) { searchViewModel.updateCategories(allCategories) }
    // System back is intercepted while this screen is composed, so it exits the search rather than
    // the host.
    BackHandler(onBack = onBack)

    // Order matters: the click is recorded first (similar is true for cards from the not-found
    // section), then focus is dropped, then the caller is told. Idle-grid taps skip this path.
    val pick: (MaterialCategory, Boolean) -> Unit = { category, similar ->
        searchViewModel.recordResultClick(category, similar)
        focusManager.clearFocus()
        onSelectCategory(category)
    }
    // Groups are rebuilt only when the ViewModel's category list changes, not on every keystroke.
    val groups = remember(state.categories) { state.categories.namedGroups() }

    // background is applied before statusBarsPadding, so the sheet colour also fills behind the
    // status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PickerSheetBg)
            .clickable(enabled = false) {}
            .statusBarsPadding(),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { SearchBackIcon() }
            // The field shows state.query, so what appears is whatever the ViewModel stores for
            // each edit.
            OutlinedTextField(
                value = state.query,
                onValueChange = SetSearchQueryAction(searchViewModel),
                modifier = Modifier.weight(1f),
                placeholder = { Text("搜索材料名称", color = PickerTextMuted) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    searchViewModel.submitSearch()
                    keyboard?.hide()
                }),
                trailingIcon = {
                    if (state.query.isNotEmpty()) {
                        // The clear button appears only while the query is non-empty and sets it
                        // back to the empty string.
                        IconButton(onClick = { searchViewModel.setQuery("") }) { SearchClearIcon() }
                    }
                },
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Exactly one of three branches fills the list: idle, direct results, or the not-found
            // section.
            if (state.isIdle) {
                item { SearchHotTermsHeader() }
                item {
                    // Tapping a hot term sets the query to hotTermQuery(term), which may differ
                    // from the term shown, and submits it at once without waiting for the IME
                    // action.
                    HotTermsItem(state) { term ->
                        searchViewModel.setQuery(searchViewModel.hotTermQuery(term))
                        searchViewModel.submitSearch()
                    }(this)
                }
                item { SearchHotTermsSpacer() }
                // The group filter's chip sets selectedGroupId, and null stands for all groups.
                item { GroupFilterItem(groups, state, SetSearchGroupAction(searchViewModel))(this) }
                // A null selectedGroupId shows every group; otherwise only the group with the
                // matching id is listed.
                groups.filter { state.selectedGroupId == null || it.id == state.selectedGroupId }.forEach { group ->
                    item(key = "title_${group.id}") { GroupTitleItem(group)(this) }
                    // Items are cut into rows of three, so 7 items become rows of 3, 3 and 1, and
                    // CategoryGridRow pads the last row with spacers.
                    val rows = group.items.chunked(3)
                    // Grid rows have no explicit key, so the lazy list tracks them by position.
                    // Favourite and select callbacks look the id up in this group and do nothing
                    // if it is not found.
                    items(rows.size) { index ->
                        CategoryGridRowItem(
                            rows, 3, currentCategoryId,
                            onToggleFavorite = { id -> group.items.firstOrNull { it.id == id }?.let(onToggleFavorite) },
                            onSelectIdle = { id -> group.items.firstOrNull { it.id == id }?.let { onSelectCategory(it) } },
                        )(this, index)
                    }
                }
            } else if (state.directResults.isNotEmpty()) {
                // Items are keyed by category id, so ids in directResults must be unique, because
                // lazy lists reject duplicate keys.
                items(state.directResults.size, key = { state.directResults[it].id }) { index ->
                    val category = state.directResults[index]
                    // A result is highlighted when its id equals the category currently chosen in
                    // the picker.
                    SearchResultRow(category, category.id == currentCategoryId) { pick(category, false) }
                }
            } else {
                item {
                    // The query is trimmed in the message, so surrounding spaces are not echoed
                    // back.
                    Text("未找到「${state.query.trim()}」相关材料", color = SearchPrimaryText, fontSize = 15.sp)
                }
                // Falls back to emptyFallbackCategories() when there are no similar results, and
                // the whole card section is skipped if that list is empty too.
                val similar = state.similarResults.ifEmpty { searchViewModel.emptyFallbackCategories() }
                if (similar.isNotEmpty()) {
                    item {
                        // The heading reflects which list is in use: "相似材料" for real similar
                        // results, "推荐材料" for the fallback.
                        Text(
                            if (state.similarResults.isNotEmpty()) "相似材料" else "推荐材料",
                            color = PickerTextMuted, fontSize = 13.sp,
                        )
                    }
                    // Cards go two per row, so 5 cards become rows of 2, 2 and 1.
                    val rows = similar.chunked(2)
                    // Both similar and fallback cards report similar = true to pick.
                    val row = SimilarCardRowItem(rows, false) { pick(it, true) }
                    items(rows.size) { index -> row(this, index) }
                }
                // The feedback button is shown only when the caller provides a handler.
                if (onFeedbackRequested != null) {
                    item {
                        TextButton(onClick = onFeedbackRequested, modifier = Modifier.fillMaxWidth()) {
                            Text("没有想要的材料？告诉我们 >", color = SearchAccent, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}

/** Leaves the search: focus and keyboard go away first. */
internal fun exitSearch(
    searchViewModel: MaterialSearchViewModel,
    onBack: () -> Unit,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
) {
    focusManager.clearFocus()
    // keyboard is null when no software keyboard controller is available, and then only focus is
    // cleared.
    keyboard?.hide()
    // onBack runs last, after focus and keyboard have been dealt with.
    onBack()
}

/**
 * Colour rules: a selected chip is accent-filled with white text. A hot, unselected chip has an
 * orange border at 40% and orange text. Any other chip has a faint 8% black border and normal
 * text.
 */
@Composable
internal fun SearchChip(text: String, selected: Boolean, hot: Boolean = false, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the ripple follow the 16dp
    // rounded shape.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) SearchAccent else Color.White)
            .border(1.dp, if (hot && !selected) SearchHot.copy(alpha = 0.4f) else Color.Black.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        // When a chip is selected, white text wins over the hot colour.
        Text(text, fontSize = 13.sp, color = if (selected) Color.White else if (hot) SearchHot else SearchPrimaryText)
    }
}

@Composable
internal fun GroupFilterRow(groups: List<MaterialNamedGroup>, selectedGroupId: String?, onGroup: (String?) -> Unit) {
    // A leading null stands for the "all" chip, so groups a and b give [null, a, b] and index 0 is
    // always "all".
    val ids: List<String?> = listOf<String?>(null) + groups.map { it.id }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys map the null entry to "__all__" and each group chip to its own id.
        items(
            ids.size,
            key = GroupChipKey(ids) { _, id -> id ?: "__all__" },
            contentType = GroupChipContentType(ids),
        ) { index -> GroupChipItem(ids, groups, selectedGroupId, onGroup)(this, index) }
    }
}

@Composable
internal fun GroupTitle(group: MaterialNamedGroup) {
    // The 6dp top padding separates each group title from the grid rows above it.
    Text(group.title, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = PickerTextMuted, modifier = Modifier.padding(top = 6.dp))
}

@Composable
internal fun SimilarCard(category: MaterialCategory, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so its size or weight applies before the rounded clip and
    // the click area.
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).clickable(onClick = onClick).padding(12.dp),
    ) {
        // Long names are cut to one line with an ellipsis so every card keeps the same height.
        Text(category.name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = SearchPrimaryText, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        // A null groupName shows as an empty line rather than removing it.
        Text(category.groupName.orEmpty(), fontSize = 12.sp, color = PickerTextMuted, maxLines = 1)
    }
}

@Composable
internal fun CategoryGridRow(
    rowItems: List<MaterialCategory>,
    columns: Int,
    selectedCategoryId: String,
    onToggleFavorite: (String) -> Unit,
    onSelectIdle: (String) -> Unit,
) {
    // Every card gets weight 1f, so the columns share the width equally.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        rowItems.forEach { category ->
            Box(Modifier.weight(1f)) {
                // Cards report only through ids; the parent resolves the id back to a category.
                MaterialCategoryCard(
                    category = category,
                    isSelected = category.id == selectedCategoryId,
                    onToggleFavorite = { onToggleFavorite(category.id) },
                    onSelect = { onSelectIdle(category.id) },
                    darkStyle = false,
                )
            }
        }
        // Spacers fill the missing columns so a short last row keeps the same card width; with
        // columns 3 and one item, two spacers are added. If there are more items than columns,
        // repeat runs zero times.
        repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
    }
}

@Composable
private fun SearchResultRow(category: MaterialCategory, selected: Boolean, onClick: () -> Unit) {
    // The whole rounded white row is the click target.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name takes all remaining width, pushing the group name to the end of the row.
        Text(category.name, fontSize = 16.sp, color = if (selected) SearchAccent else SearchPrimaryText, modifier = Modifier.weight(1f))
        // An empty groupName leaves the right side blank.
        Text(category.groupName.orEmpty(), fontSize = 12.sp, color = PickerTextMuted)
    }
}
