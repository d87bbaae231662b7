/*
 * Shows a bottom sheet where the user reorders material categories by long-press dragging and
 * switches each one's visibility, then saves the result. CategorySettingsScreen loads the list
 * from MaterialCategoryRepository, keeps it as local Compose state and hands it to
 * DraggableCategoryList. That list reports reorders and visibility toggles back through callbacks,
 * and the callbacks replace the screen's state with a new list. CategorySettingItem draws one row
 * and turns long-press drags into calls on those callbacks. Edits stay in memory until the 完成 tap
 * writes them through MaterialCategoryPreferencesManager; cancelling or dismissing the sheet drops
 * them.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.data.manager.MaterialCategoryPreferencesManager
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * 分类设置页面
 * 支持排序和显示/隐藏
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategorySettingsScreen(
    onDismiss: () -> Unit,
    onCategoriesUpdated: () -> Unit = {}
) {
    val context = LocalContext.current
    // The repository and the preferences manager are remembered, so each is built once per entry
    // into composition rather than on every recomposition.
    val repository = remember { MaterialCategoryRepository(context) }
    val preferencesManager = remember { MaterialCategoryPreferencesManager(context) }

    // This is the working copy of the list. Every edit replaces it with a new list instead of
    // mutating it, so Compose sees the change. Its order is both the order shown and the order
    // saved.
    var categories by remember { mutableStateOf<List<MaterialCategory>>(emptyList()) }
    var isEditMode by remember { mutableStateOf(false) }
    // Starts true so the spinner appears on the first frame, before the LaunchedEffect below has
    // run.
    var isLoading by remember { mutableStateOf(true) }
    // The scope is tied to this composable, so a save still running when the sheet leaves
    // composition is cancelled with it.
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // 加载分类数据
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the load runs once per entry into composition. Reopening the sheet
        // reloads from the repository and drops any earlier unsaved edits.
        isLoading = true
        // The repository's categories come with the stored preferences already applied.
        categories = repository.loadCategories()
        isLoading = false
    }

    // With skipPartiallyExpanded the sheet opens straight to its expanded state, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = Color(0xFFF2F2F7)
    ) {
        // The content is capped at half of the available height. The outer Box lets the snackbar
        // host float over the column instead of taking a place in it.
        Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.5f)) {
            Column(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFF2F2F7))) {
                    // iOS风格拖拽指示器
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp, bottom = 4.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // 瘦瘦的横线
                        Box(
                            modifier = Modifier
                                .width(36.dp)
                                .height(5.dp)
                                .clip(RoundedCornerShape(2.5.dp))
                                .background(Color.Gray.copy(alpha = 0.3f))
                        )
                    }

                    // iOS风格顶部导航栏
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 取消按钮
                        TextButton(
                            onClick = onDismiss,
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            // Cancel only calls onDismiss. Nothing is written, so the working list
                            // is discarded with the sheet.
                            Text(text = "取消", color = Color(0xFF007AFF), fontSize = 14.sp)
                        }

                        // 标题
                        Text(
                            text = "类别设置",
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )

                        // 编辑按钮
                        TextButton(
                            onClick = {
                                if (isEditMode) {
                                    // 保存更改
                                    coroutineScope.launch {
                                        // Saving happens only on the tap that leaves edit mode. On
                                        // success the repository is marked as changed and the
                                        // caller is notified before the snackbar appears, so other
                                        // screens can reload while the message shows.
                                        if (preferencesManager.saveCategoryPreferences(categories)) {
                                            repository.markCategorySettingsChanged()
                                            onCategoriesUpdated()
                                            // showSnackbar suspends until the message is dismissed
                                            // or times out, so the lines after it run only then.
                                            snackbarHostState.showSnackbar("设置已保存")
                                        } else {
                                            snackbarHostState.showSnackbar("保存失败，请重试")
                                        }
                                        // Edit mode is turned off after success and after failure
                                        // alike, but only once the snackbar has gone. Until then
                                        // the button still reads 完成.
                                        isEditMode = false
                                    }
                                } else {
                                    // Entering edit mode only flips this flag. The rows react to
                                    // it by showing their handles and installing the drag gesture.
                                    isEditMode = true
                                }
                            },
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text(
                                text = if (isEditMode) "完成" else "编辑",
                                color = Color(0xFF007AFF),
                                fontSize = 14.sp
                            )
                        }
                    }
                }

                // The loading box and the list surface both use weight(1f), so either one fills
                // the middle and the navigation-bar spacer stays at the bottom.
                if (isLoading) {
                    // 加载中
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    // 分类列表
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White
                    ) {
                        // The reorder callback receives a list that is already renumbered, so it
                        // is stored as given. Visibility changes are matched by id instead.
                        DraggableCategoryList(
                            categories = categories,
                            isEditing = isEditMode,
                            onCategoriesChange = { reordered ->
                                categories = reordered
                            },
                            onToggleVisibility = { categoryId, isVisible ->
                                categories = categories.map {
                                    // Only the entry whose id matches gets a new copy. Because the
                                    // match is by id and not by position, a toggle lands on the
                                    // right category even after rows have moved.
                                    if (it.id == categoryId) it.copy(isVisible = isVisible) else it
                                }
                            }
                        )
                    }

                    // 备注提示区域
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF2F2F7))
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = "备注：点击编辑拖拽可排序，开关按钮可显示隐藏类别",
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF8E8E93),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // 底部安全距离 - 适应手机底部安全距离
                Spacer(
                    modifier = Modifier.windowInsetsBottomHeight(
                        WindowInsets.navigationBars
                    )
                )
            }

            // Snackbar 提示
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp)
                    .windowInsetsPadding(
                        WindowInsets.navigationBars
                    ),
                snackbar = { snackbarData ->
                    Snackbar(snackbarData = snackbarData)
                }
            )
        }
    }
}

/**
 * 可拖拽排序的分类列表
 */
@Composable
fun DraggableCategoryList(
    categories: List<MaterialCategory>,
    isEditing: Boolean,
    onCategoriesChange: (List<MaterialCategory>) -> Unit,
    onToggleVisibility: (String, Boolean) -> Unit
) {
    // 拖拽状态
    var draggingIndex by remember { mutableStateOf<Int?>(null) }
    // draggingIndex is the index of the row that owns the current gesture, or null when no drag is
    // running. dragTranslationY is the vertical pixel distance that row has moved since its last
    // swap. It is set back to zero after each swap, so it always measures drift from the row's
    // current slot.
    var dragTranslationY by remember { mutableStateOf(0f) }

    // 每个项目的高度（dp） - 纵向边距0dp
    val itemHeightDp = 48.dp
    val density = LocalDensity.current
    // The row height in pixels at the current density, used as one slot when turning drag distance
    // into rows. For example, 48dp at density 2.0 gives 96px.
    val itemHeightPx = with(density) { itemHeightDp.toPx() }

    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
        contentPadding = PaddingValues(0.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Items are keyed by category id, so a moved row keeps its composition and its running
        // pointerInput gesture across a swap. LazyColumn requires these ids to be unique.
        itemsIndexed(
            items = categories,
            key = { _: Int, item: MaterialCategory -> item.id }
        ) { index: Int, category: MaterialCategory ->
            // 拖拽过程中不改变视觉顺序，只通过偏移量来显示
            // 这样其他item不会跟随移动
            val isDragging = draggingIndex == index

            // 当前拖拽的item使用拖拽偏移量，其他item保持原位置
            val offsetY = if (isDragging) dragTranslationY else 0f

            CategorySettingItem(
                category = category,
                isEditing = isEditing,
                isDragging = isDragging,
                isHighlighted = isDragging,
                isLast = index == categories.size - 1,
                dragOffset = offsetY,
                onDragStart = {
                    if (isEditing) {
                        // Records which row owns the gesture. The onDrag and onDragEnd of every
                        // other row ignore events while draggingIndex does not equal their index.
                        draggingIndex = index
                    }
                },
                onDrag = { change: PointerInputChange, dragAmount: Offset ->
                    if (draggingIndex == index) {
                        dragTranslationY += dragAmount.y

                        // 根据拖拽偏移量计算目标索引，超过一行就立即交换
                        val dragRow = (dragTranslationY / itemHeightPx).roundToInt()
                        // Worked example with itemHeightPx 96 and the row at index 2. A drift of
                        // +50px gives 50/96 ≈ 0.52, which rounds to 1, so the target is 3. At
                        // +40px it rounds to 0 and nothing moves. A swap therefore fires once the
                        // row passes half a slot, and a jump of +200px moves two slots at once.
                        val targetIndex = index + dragRow
                        // If the target falls outside the list, for example the first row dragged
                        // up or the last row dragged down, nothing is moved. The translation keeps
                        // growing, so the row keeps sliding visually until it is released.
                        if (dragRow != 0 && targetIndex in categories.indices) {
                            // draggingIndex follows the row to its new slot, so after
                            // recomposition the same keyed row at targetIndex still matches.
                            // Events handled by the old lambda before that recomposition compare
                            // against the old index and are skipped.
                            draggingIndex = targetIndex
                            val newList = categories.toMutableList().apply {
                                // Remove-then-insert works in both directions. For example, moving
                                // index 1 to 3 in [A,B,C,D] gives [A,C,D] after removal and then
                                // [A,C,D,B].
                                val movedItem = removeAt(index)
                                add(targetIndex, movedItem)
                            }
                            // Every item's displayOrder is renumbered 0..n-1 in its new position on
                            // each swap. displayOrder therefore always matches the list index, even
                            // if the loaded values had gaps or duplicates.
                            onCategoriesChange(
                                newList.mapIndexed { idx: Int, item: MaterialCategory ->
                                    item.copy(displayOrder = idx)
                                }
                            )
                            // Resetting makes the row snap into its new slot, and the next swap
                            // needs another half slot of drift from there.
                            dragTranslationY = 0f
                        }
                        // Marks the pointer change as used, so other handlers that check
                        // consumption skip it. This happens only while this row owns the drag.
                        change.consume()
                    }
                },
                onDragEnd = {
                    if (draggingIndex == index) {
                        // 结束拖拽，重置拖拽索引
                        draggingIndex = null
                        // Clearing both values puts every row back at offset 0. The list order
                        // already holds the swaps made during the drag, so nothing else needs
                        // committing here.
                        dragTranslationY = 0f
                    }
                },
                onToggleVisibility = { isVisible ->
                    onToggleVisibility(category.id, isVisible)
                }
            )
        }
    }
}

/**
 * 分类设置项
 * 支持左侧拖拽手柄和右侧开关按钮
 */
@Composable
fun CategorySettingItem(
    category: MaterialCategory,
    isEditing: Boolean,
    isDragging: Boolean = false,
    isHighlighted: Boolean = false,
    isLast: Boolean = false,
    dragOffset: Float = 0f,
    onDragStart: () -> Unit = {},
    onDrag: (PointerInputChange, Offset) -> Unit = { _, _ -> },
    onDragEnd: () -> Unit = {},
    onToggleVisibility: (Boolean) -> Unit
) {
    // 计算实际的Y轴偏移
    val density = LocalDensity.current
    // offset takes Dp, so the pixel drift is converted back. For example, 96px at density 2.0
    // becomes 48dp.
    val offsetY = with(density) { dragOffset.toDp() }

    // The running gesture calls the callbacks of the latest composition, which know the row's
    // current index after a move.
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)

    // The gesture is installed only in edit mode. When isEditing turns false, the modifier and its
    // gesture coroutine are removed.
    val gestureModifier = if (isEditing) {
        // Keyed on category.id, not on the index or the callbacks, so the detector keeps running
        // when the row changes position. Fresh callbacks reach it through the rememberUpdatedState
        // holders above.
        Modifier.pointerInput(category.id) {
            // A drag begins only after a long press, so a short touch or quick swipe on a row does
            // not reorder anything.
            detectDragGesturesAfterLongPress(
                onDragStart = { currentOnDragStart() },
                onDragEnd = { currentOnDragEnd() },
                onDrag = { change: PointerInputChange, dragAmount: Offset ->
                    currentOnDrag(change, dragAmount)
                }
            )
        }
    } else {
        Modifier
    }

    // offset moves only where the row is placed and drawn, not the layout. Neighbouring rows
    // therefore keep their slots while the dragged row is drawn shifted over them.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            // 对整个Box进行Y轴偏移，确保点击热区也跟随item移动
            .offset(y = offsetY)
            .then(gestureModifier)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
        ) {
            // The Switch reports through onToggleVisibility both in and out of edit mode. Its new
            // value only updates the screen's working list.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左侧：分类名称（带拖拽手柄）
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 编辑模式下显示拖拽手柄
                    if (isEditing) {
                        // The handle is only a visual cue. The long-press gesture sits on the
                        // whole row Box, not on this icon.
                        Icon(
                            imageVector = Icons.Default.DragIndicator,
                            contentDescription = "拖拽",
                            modifier = Modifier.size(14.dp),
                            tint = Color.Gray
                        )
                    }

                    // The parent Row has weight(1f), so the name takes the remaining width and
                    // pushes the switch to the right edge.
                    Text(
                        text = category.name,
                        color = Color.Black,
                        fontSize = 14.sp
                    )
                }

                // 右侧：开关按钮 - iOS风格大开关
                Switch(
                    checked = category.isVisible,
                    onCheckedChange = onToggleVisibility,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF34C759),
                        uncheckedThumbColor = Color.White,
                        uncheckedTrackColor = Color.Gray.copy(alpha = 0.3f)
                    )
                )
            }

            // 分隔线（除了最后一项）
            if (!isLast) {
                // The divider belongs to the row, so it moves along with a dragged row. isLast is
                // worked out from the list size at each composition, so after a reorder the row in
                // the final slot drops its divider. The indent grows in edit mode, while the
                // handle icon is shown.
                HorizontalDivider(
                    modifier = Modifier.padding(start = if (isEditing) 40.dp else 16.dp),
                    thickness = 0.5.dp,
                    color = Color.Gray.copy(alpha = 0.2f)
                )
            }
        }
    }
}
