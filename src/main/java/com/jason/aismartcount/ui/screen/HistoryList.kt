/*
 * Provides the pieces of the history page's recognition tab: the top bar, the tab row, the
 * category chip bar, the login prompt, the swipeable record row and the tab body. None of them
 * keeps screen state of its own. Values come in as parameters and every change goes back through a
 * callback or a HistoryViewModel call, so the caller owns the selection, the dialog flags and the
 * detail state. historyListContent lays out the day groups from the grouped records, asks for the
 * next page when the list's end comes into view, and drives edit mode: select all, batch delete
 * with its confirmation and snackbar, and handing the selected records to form creation.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.GroupedHistoryRecord
import com.jason.aismartcount.data.model.HistoryRecord
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.repository.HistoryRepository
import com.jason.aismartcount.data.repository.RecognitionRepository
import com.jason.aismartcount.ui.viewmodel.HistoryUiState
import com.jason.aismartcount.ui.viewmodel.HistoryViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * One accent color is shared by the edit button, the tab indicator, the selected chip and the
 * record counts.
 */
private val AccentBlue = Color(0xFF007AFF)

@Composable
internal fun HistoryTopBar(isEditMode: Boolean, onBack: () -> Unit, onEditModeToggle: () -> Unit, isHistoryTab: Boolean) {
    // The edit toggle shows only on the history tab; its label reads 完成 while edit mode is on and
    // 编辑 otherwise.
    CenterAlignedTopAppBar(
        title = { Text("识别历史") },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") } },
        actions = {
            if (isHistoryTab) TextButton(onClick = onEditModeToggle) { Text(if (isEditMode) "完成" else "编辑", color = AccentBlue) }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
    )
}

@Composable
internal fun HistoryTabSwitcher(selectedTab: HistoryTabType, onTabSelected: (HistoryTabType) -> Unit) {
    // The selected index is the enum ordinal and the tabs are emitted in entries order, so index
    // and tab always agree.
    TabRow(selectedTabIndex = selectedTab.ordinal, containerColor = Color.White, contentColor = AccentBlue) {
        HistoryTabType.entries.forEach { tab ->
            Tab(selected = tab == selectedTab, onClick = { onTabSelected(tab) }, text = { Text(tab.title) })
        }
    }
}

/** 全部 plus one chip per visible category; the gear opens the category settings. */
@Composable
internal fun CategoryFilterBar(
    categories: List<MaterialCategory>,
    selectedCategoryId: String?,
    onCategorySelected: (String?) -> Unit,
    onSettingsClick: () -> Unit
) {
    // The chip row takes the remaining width, which keeps the gear button pinned to the end.
    Row(modifier = Modifier.fillMaxWidth().background(Color.White), verticalAlignment = Alignment.CenterVertically) {
        LazyRow(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // 全部 is selected exactly when no category id is set, and tapping it passes null to
            // clear the filter.
            item { FilterChip("全部", selectedCategoryId == null) { onCategorySelected(null) } }
            // Items are keyed by category id, so ids must be unique; LazyRow rejects duplicate
            // keys.
            items(categories, key = { it.id }) { category ->
                FilterChip(category.name, selectedCategoryId == category.id) { onCategorySelected(category.id) }
            }
        }
        IconButton(onClick = onSettingsClick) { Icon(Icons.Default.Settings, contentDescription = "品类设置", tint = Color.Gray) }
    }
}

/**
 * The clip comes before the background and the click handler so that both the fill and the ripple
 * follow the rounded shape; the padding comes after the click handler so the whole padded chip
 * responds to taps.
 */
@Composable
private fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) AccentBlue else Color(0xFFF0F0F0))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (selected) Color.White else Color.DarkGray,
        fontSize = 14.sp
    )
}

@Composable
internal fun HistoryLoginRequiredView(onNavigateToLogin: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("登录后查看识别记录", color = Color.Gray, fontSize = 15.sp)
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = onNavigateToLogin) { Text("去登录") }
    }
}

/** A row that reveals 删除 when swiped to the left; swiping is off in edit mode. */
@Composable
internal fun SwipeableHistoryRecordItem(
    record: HistoryRecord,
    isEditMode: Boolean,
    isSelected: Boolean,
    unit: String,
    onToggleSelection: () -> Unit,
    onClick: () -> Unit,
    onDeleteClick: () -> Unit
) {
    // The swipe state is remembered per row, and the scope is used to run the suspend reset after
    // a dismiss.
    val state = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    // Only end-to-start swipes are enabled. The red 删除 backing shows only while the row moves in
    // that direction, and a completed swipe only calls onDeleteClick, which leaves the decision to
    // the caller's dialog.
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            if (state.dismissDirection == SwipeToDismissBoxValue.EndToStart) Box(
                modifier = Modifier.fillMaxSize().background(Color(0xFFFF3B30)).padding(end = 24.dp),
                contentAlignment = Alignment.CenterEnd
            ) { Text("删除", color = Color.White, fontWeight = FontWeight.SemiBold) }
        },
        enableDismissFromStartToEnd = false,
        gesturesEnabled = !isEditMode,
        onDismiss = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) onDeleteClick()
            // The row springs back; it leaves the list only when the deletion is confirmed.
            scope.launch { state.reset() }
        }
    ) {
        // The arguments go in an order different from this function's own parameters, with unit
        // last.
        SwipeableHistoryRecordItemContent(record, isEditMode, isSelected, onToggleSelection, onClick, onDeleteClick, unit)
            .run { Content() }
    }
}

/** Thumbnail, material, time and count; a checkbox in edit mode. A long press also asks to delete. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RowScope.HistoryRecordItem(
    record: HistoryRecord,
    isEditMode: Boolean,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    materialUnit: String
) {
    // weight needs the RowScope receiver. In edit mode the long-click handler is null, so a long
    // press does nothing there, while a normal tap still calls onClick.
    Row(
        modifier = Modifier
            .weight(1f)
            .background(Color.White)
            .combinedClickable(onClick = onClick, onLongClick = if (isEditMode) null else onDelete)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox ignores its new value and just calls the toggle, so the selection set stays
        // the single source of truth.
        if (isEditMode) Checkbox(checked = isSelected, onCheckedChange = { onToggleSelect() })
        // The grey background shows behind the thumbnail until the image loads, and it stays if
        // the load fails.
        AsyncImage(
            model = record.imageUrl,
            contentDescription = null,
            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFE5E5EA)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(record.materialName, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Dropping 11 characters skips a yyyy-MM-dd date and its separator, and taking 5 keeps
            // HH:mm; shorter strings give a partial or empty time.
            Text(record.createdAt.drop(11).take(5), color = Color.Gray, fontSize = 13.sp)
        }
        // The count and the unit are joined with no space between them.
        Text("${record.totalCount}$materialUnit", color = AccentBlue, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The history tab's body: the day groups (next page when the end shows), the edit-mode bar with
 * select all, batch delete and create form, and the batch delete confirmation.
 */
@Composable
internal fun historyListContent(
    uiState: HistoryUiState,
    groupedRecords: List<GroupedHistoryRecord>,
    materialCategories: List<MaterialCategory>,
    visibleCategories: List<MaterialCategory>,
    selectedCategoryId: String?,
    viewModel: HistoryViewModel,
    historyRepository: HistoryRepository,
    recognitionRepository: RecognitionRepository,
    recognitionCacheManager: RecognitionCacheManager,
    userManager: UserManager,
    context: Context,
    showDeleteDialog: Boolean,
    showBatchDeleteDialog: Boolean,
    pendingDeleteId: String?,
    showRecognitionDetail: Boolean,
    detailImage: Bitmap?,
    detailResult: APIRecognitionResult?,
    detailMaterialName: String,
    detailMaterialUnit: String,
    isLoadingDetail: Boolean,
    detailErrorMessage: String?,
    detailRecordId: String?,
    onShowDeleteDialog: (Boolean) -> Unit,
    onShowBatchDeleteDialog: (Boolean) -> Unit,
    onPendingDeleteIdChange: (String?) -> Unit,
    onShowRecognitionDetail: (Boolean) -> Unit,
    onDetailImageChange: (Bitmap?) -> Unit,
    onDetailResultChange: (APIRecognitionResult?) -> Unit,
    onDetailMaterialNameChange: (String) -> Unit,
    onDetailMaterialUnitChange: (String) -> Unit,
    onIsLoadingDetailChange: (Boolean) -> Unit,
    onDetailReRecognizingChange: (Boolean) -> Unit,
    onDetailErrorMessageChange: (String?) -> Unit,
    onDetailRecordIdChange: (String?) -> Unit,
    onDetailSourceUrlChange: (String?) -> Unit,
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
    onNavigateToFormCreation: (List<HistoryRecord>) -> Unit
) {
    val listState = rememberLazyListState()
    // Rebuilt with each state, so the collector sees the current hasMore / isLoading.
    LaunchedEffect(listState, uiState, selectedCategoryId) {
        // True when the list is non-empty and the last visible item index reaches the final one;
        // the footer counts as an item. For example, with 9 items, a last visible index of 8 gives
        // true.
        snapshotFlow {
            val info = listState.layoutInfo
            // distinctUntilChanged passes only changes to the collector, in both directions.
            // Because the effect restarts on every new uiState, each restart emits the current
            // value again, so staying at the end after a page lands asks for the next page again.
            info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 1
        }.distinctUntilChanged().collect(HistoryLoadMoreCollector(uiState, viewModel, selectedCategoryId))
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            when {
                // The spinner, the error and the empty text apply only while no records are
                // loaded; once records exist, the list is shown and a failed later page does not
                // replace it.
                uiState.records.isEmpty() && uiState.isLoading -> CircularProgressIndicator()
                uiState.records.isEmpty() && uiState.error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(uiState.error, color = Color.Gray, fontSize = 14.sp)
                    // Retry reloads from the start with the current category filter.
                    TextButton(onClick = { viewModel.refresh(selectedCategoryId) }) { Text("重试") }
                }
                uiState.records.isEmpty() -> Text("暂无识别记录", color = Color.Gray, fontSize = 15.sp)
                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each day produces two items whose keys come from dateValue, so two groups
                    // sharing a dateValue would clash.
                    groupedRecords.forEach { group ->
                        item(key = "date_${group.dateValue}") { HistoryListDateLabel(group)(this) }
                        item(key = "records_${group.dateValue}") {
                            // The detail, deletion and dialog callbacks are passed through
                            // unchanged to each day's record block.
                            historyItemContent(
                                group, materialCategories, uiState, viewModel, historyRepository, recognitionRepository,
                                recognitionCacheManager, userManager, context, onDetailReRecognizingChange,
                                onIsLoadingDetailChange, onDetailErrorMessageChange, onShowRecognitionDetail,
                                onDetailImageChange, onDetailResultChange, onDetailMaterialNameChange,
                                onDetailMaterialUnitChange, onDetailRecordIdChange, onDetailSourceUrlChange,
                                onPendingDeleteIdChange, onShowDeleteDialog
                            )(this)
                        }
                    }
                    // The footer shows a small spinner while a page loads and 没有更多记录了 once hasMore
                    // is false, and it is empty otherwise.
                    item(key = "footer") {
                        Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                            if (uiState.isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                            else if (!uiState.hasMore) Text("没有更多记录了", color = Color.Gray, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        if (uiState.isEditMode) {
            // Only records that are currently loaded count as selected here, and this list sizes
            // the delete label and feeds form creation.
            val selected = uiState.records.filter { it.id in uiState.selectedRecordIds }
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 全选 switches to 取消全选 once the number of selected ids equals the number of loaded
                // records, which is never the case for an empty list.
                val allSelected = uiState.records.isNotEmpty() && uiState.selectedRecordIds.size == uiState.records.size
                TextButton(onClick = { viewModel.toggleSelectAll() }) { Text(if (allSelected) "取消全选" else "全选") }
                Spacer(modifier = Modifier.weight(1f))
                // Deleting is disabled while nothing is selected or a batch delete is already
                // running.
                TextButton(onClick = { onShowBatchDeleteDialog(true) }, enabled = selected.isNotEmpty() && !uiState.isBatchDeleting) {
                    Text("删除(${selected.size})", color = if (selected.isNotEmpty()) Color(0xFFFF3B30) else Color.Gray)
                }
                Button(onClick = { onNavigateToFormCreation(selected) }, enabled = selected.isNotEmpty()) { Text("生成表单") }
            }
        }
    }

    // The dialog closes before the delete starts. The result callbacks launch in coroutineScope
    // because showSnackbar suspends.
    if (showBatchDeleteDialog) {
        AlertDialog(
            onDismissRequest = { onShowBatchDeleteDialog(false) },
            title = { Text("删除记录") },
            text = { Text("确定删除选中的${uiState.selectedRecordIds.size}条记录吗？") },
            confirmButton = {
                TextButton(onClick = {
                    onShowBatchDeleteDialog(false)
                    viewModel.batchDeleteRecords(
                        onSuccess = { deleted, failed ->
                            coroutineScope.launch {
                                // When any deletion fails, only the failure snackbar is shown; the
                                // success message appears only when every deletion succeeded.
                                if (failed > 0) showFailedDeleteSnackbar(snackbarHostState, failed)
                                else snackbarHostState.showSnackbar("已删除${deleted}条记录")
                            }
                        },
                        onError = { message -> coroutineScope.launch { snackbarHostState.showSnackbar(message) } }
                    )
                }) { Text("删除", color = Color(0xFFFF3B30)) }
            },
            dismissButton = { TextButton(onClick = { onShowBatchDeleteDialog(false) }) { Text("取消") } }
        )
    }
}
