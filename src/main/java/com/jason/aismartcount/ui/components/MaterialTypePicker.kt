package com.jason.aismartcount.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.MaterialNamedGroup
import com.jason.aismartcount.data.model.namedGroups
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

val PickerSheetBg = Color(0xFFF2F2F7)
val PickerTextPrimary = Color(0xFF1C1C1E)
val PickerTextSecondary = Color(0xFF636366)
val PickerTextMuted = Color(0xFF8E8E93)
private val PickerAccent = Color(0xFF007AFF)
private val PickerStar = Color(0xFFFFB800)

/** How long a press on the group axis must last to focus the group under it. */
const val AXIS_LONG_PRESS_TIMEOUT_MS = 500L

/** Height of one group's band on the vertical group axis of the single-group list. */
private const val AXIS_GROUP_BAND_PX = 160f

/**
 * 材料选择面板：「全部」按分组列出可见材料（分组条可跳转、搜索），「常用」列出收藏的材料。
 * [categories] 是相机的材料列表（已按类别设置排序与显隐）；只显示可见的材料。
 */
@Composable
fun MaterialTypePicker(
    categories: List<MaterialCategory>,
    selectedCategoryId: String?,
    onDismiss: () -> Unit,
    onSelect: (MaterialCategory) -> Unit,
    onToggleFavorite: (MaterialCategory) -> Unit,
    onFeedbackRequested: (() -> Unit)? = null,
    showRecognitionPreviewBanner: Boolean = false,
    previewLabel: String = "",
    previewImageUrl: String = "",
    previewCategory: MaterialCategory? = null,
) {
    val scope = rememberCoroutineScope()
    val sheetVisible = remember { mutableStateOf(false) }
    val isDismissing = remember { mutableStateOf(false) }
    val selectedTab = remember { mutableStateOf(MaterialTab.ALL) }
    val showCurrentGroupOnly = remember { mutableStateOf(false) }
    val showingSearch = remember { mutableStateOf(false) }
    val selectionCommitted = remember { mutableStateOf(false) }
    val sectionListState = rememberLazyListState()

    val visible = categories.filter { it.isVisible }
    val allSections = remember(visible) { visible.namedGroups() }
    val highlightedGroupId = remember { mutableStateOf(allSections.firstOrNull()?.id) }
    val displayedCategories =
        if (selectedTab.value == MaterialTab.FAVORITE) visible.filter { it.isFavorite && !it.isManualCount() } else visible
    val visibleAllSections =
        if (showCurrentGroupOnly.value) allSections.filter { it.id == highlightedGroupId.value } else allSections

    LaunchedEffect(Unit) { sheetVisible.value = true }
    // The group strip follows the first section on screen while the whole list scrolls.
    LaunchedEffect(allSections, showCurrentGroupOnly.value) {
        if (showCurrentGroupOnly.value) return@LaunchedEffect
        NonNullStringFilterFlow(
            SectionIdFlow(NonNegativeFilterFlow(snapshotFlow { sectionListState.firstVisibleItemIndex }), allSections)
        ).collect(HighlightGroupCollector(highlightedGroupId))
    }
    BackHandler {
        if (showingSearch.value) showingSearch.value = false
        else dismissSheet(scope, isDismissing, onDismiss, sheetVisible)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = if (sheetVisible.value) 0.35f else 0f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    dismissSheet(scope, isDismissing, onDismiss, sheetVisible)
                }
        )
        AnimatedVisibility(
            visible = sheetVisible.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            MaterialTypePickerSheet(
                sheetHeightFraction = if (showRecognitionPreviewBanner) 0.85f else 0.75f,
                categories = visible,
                effectiveSelectedId = selectedCategoryId.orEmpty(),
                scope = scope,
                onDismiss = onDismiss,
                onSelect = onSelect,
                onToggleFavorite = onToggleFavorite,
                onFeedbackRequested = onFeedbackRequested,
                showRecognitionPreviewBanner = showRecognitionPreviewBanner,
                previewLabel = previewLabel,
                previewImageUrl = previewImageUrl,
                previewCategory = previewCategory,
                selectedTab = selectedTab,
                showAllGroupTabStrip = selectedTab.value == MaterialTab.ALL,
                allSections = allSections,
                highlightedGroupId = highlightedGroupId,
                sectionListState = sectionListState,
                displayedCategories = displayedCategories,
                visibleAllSections = visibleAllSections,
                isDismissing = isDismissing,
                sheetVisible = sheetVisible,
                showCurrentGroupOnly = showCurrentGroupOnly,
                showingSearch = showingSearch,
                selectionCommitted = selectionCommitted,
            )(this)
        }
    }
}

/**
 * Hides the sheet, waits for its exit animation, then reports the dismissal and runs [onDone].
 * A second call while one is running does nothing.
 */
fun dismissSheet(
    scope: CoroutineScope,
    isDismissing: MutableState<Boolean>,
    onDismiss: () -> Unit,
    sheetVisible: MutableState<Boolean>,
    dismissAnimDuration: Long = 250L,
    onDone: (() -> Unit)? = null,
) {
    if (isDismissing.value) return
    isDismissing.value = true
    sheetVisible.value = false
    scope.launch {
        delay(dismissAnimDuration)
        onDismiss()
        onDone?.invoke()
    }
}

/** The group under [y] on the vertical group axis, or the current group when there is no position. */
fun List<MaterialNamedGroup>.axisGroupIdAt(y: Float?, currentGroupId: String?): String? {
    if (isEmpty()) return null
    if (y == null) return currentGroupId
    return this[(y / AXIS_GROUP_BAND_PX).toInt().coerceIn(0, lastIndex)].id
}

/** Focuses [groupId] in single-group mode; true when the focus moved. */
fun focusSingleGroupFromAxis(
    allSections: List<MaterialNamedGroup>,
    groupId: String,
    highlightedGroupId: MutableState<String?>,
): Boolean {
    if (allSections.none { it.id == groupId } || highlightedGroupId.value == groupId) return false
    highlightedGroupId.value = groupId
    return true
}

/** Moves the highlight to the next (1) or previous (-1) group, stopping at either end. */
fun selectAdjacentGroup(
    allSections: List<MaterialNamedGroup>,
    highlightedGroupId: MutableState<String?>,
    direction: Int,
) {
    if (allSections.isEmpty()) return
    val current = allSections.indexOfFirst { it.id == highlightedGroupId.value }.coerceAtLeast(0)
    highlightedGroupId.value = allSections[(current + direction).coerceIn(0, allSections.lastIndex)].id
}

@Composable
fun MaterialPickerSheetHeader(onCancelClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "关闭", onClick = onCancelClick)
            .padding(top = 8.dp, bottom = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(width = 36.dp, height = 5.dp).background(Color(0xFFC7C7CC), RoundedCornerShape(3.dp)))
    }
}

@Composable
fun MaterialPickerTabRow(
    selectedTab: MaterialTab,
    onTabSelected: (MaterialTab) -> Unit,
    onCancelClick: () -> Unit,
    showGroupTabStrip: Boolean,
    isGroupModeOnly: Boolean,
    onToggleGroupMode: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MaterialTab.entries.forEach { tab ->
            val selected = tab == selectedTab
            Column(
                modifier = Modifier.clickable { onTabSelected(tab) }.padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    tab.title,
                    fontSize = 16.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (selected) PickerTextPrimary else PickerTextMuted,
                )
                Spacer(Modifier.height(4.dp))
                Box(
                    Modifier.size(width = 18.dp, height = 3.dp)
                        .background(if (selected) PickerAccent else Color.Transparent, RoundedCornerShape(2.dp))
                )
            }
        }
        Spacer(Modifier.weight(1f))
        if (showGroupTabStrip) {
            TextButton(onClick = onToggleGroupMode) {
                Text(if (isGroupModeOnly) "显示全部分组" else "只看当前分组", fontSize = 13.sp, color = PickerTextSecondary)
            }
        }
        TextButton(onClick = onCancelClick) {
            Text("取消", fontSize = 15.sp, color = PickerAccent)
        }
    }
}

@Composable
fun HorizontalGroupTabStripIos(
    groups: List<MaterialNamedGroup>,
    selectedGroupId: String?,
    onSearchClick: () -> Unit,
    onGroupSelected: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onSearchClick) {
            Icon(Icons.Default.Search, contentDescription = "搜索材料", tint = PickerTextSecondary)
        }
        val content = HorizontalTabItemContent(groups, selectedGroupId.orEmpty(), onGroupSelected)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(groups.size, key = { groups[it].id }) { index -> content(this, index) }
        }
    }
}

/** The favourites grid: rows of three cards. */
@Composable
fun LazyVerticalGridCompat(
    categories: List<MaterialCategory>,
    selectedId: String?,
    onToggleFavorite: (MaterialCategory) -> Unit,
    onSelect: (MaterialCategory) -> Unit,
    modifier: Modifier,
    darkStyle: Boolean,
) {
    val rows = categories.chunked(3)
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(rows.size, itemContent = LazyGridRowItem(rows, selectedId.orEmpty(), onToggleFavorite, onSelect, darkStyle))
    }
}

/** One group as a titled card of four-column rows. */
@Composable
fun MaterialCategorySectionIos(
    group: MaterialNamedGroup,
    selectedCategoryId: String,
    onToggleFavorite: (MaterialCategory) -> Unit,
    onSelect: (MaterialCategory) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp),
    ) {
        Text(group.title, fontSize = 11.sp, fontWeight = FontWeight.Medium, color = PickerTextMuted)
        group.items.chunked(4).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { material ->
                    Box(Modifier.weight(1f)) {
                        MaterialGridItemIos(material, material.id == selectedCategoryId, { onToggleFavorite(material) }, { onSelect(material) })
                    }
                }
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** A material in a group: picture, name and (except for manual count) a star. */
@Composable
fun MaterialGridItemIos(
    material: MaterialCategory,
    isSelected: Boolean,
    onStarClick: () -> Unit,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFE5E5EA))
                .border(2.dp, if (isSelected) PickerAccent else Color.Transparent, RoundedCornerShape(10.dp)),
        ) {
            MaterialPicture(material)
            if (!material.isManualCount()) StarButton(material.isFavorite, onStarClick, Modifier.align(Alignment.TopEnd))
        }
        Spacer(Modifier.height(4.dp))
        Text(
            material.name,
            fontSize = 12.sp,
            color = if (isSelected) PickerAccent else PickerTextPrimary,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A favourite card; [darkStyle] draws it light on dark. */
@Composable
fun MaterialCategoryCard(
    category: MaterialCategory,
    isSelected: Boolean,
    onToggleFavorite: () -> Unit,
    onSelect: () -> Unit,
    darkStyle: Boolean,
) {
    val background = if (darkStyle) Color(0xFF2C2C2E) else Color.White
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .border(2.dp, if (isSelected) PickerAccent else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(onClick = onSelect)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(Color(0xFFE5E5EA))) {
            MaterialPicture(category)
            if (!category.isManualCount()) StarButton(category.isFavorite, onToggleFavorite, Modifier.align(Alignment.TopEnd))
        }
        Spacer(Modifier.height(6.dp))
        Text(
            category.name,
            fontSize = 13.sp,
            color = if (darkStyle) Color.White else PickerTextPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun BoxScope.MaterialPicture(material: MaterialCategory) {
    if (material.image.isBlank()) {
        Icon(Icons.Default.Edit, contentDescription = null, tint = PickerTextSecondary, modifier = Modifier.align(Alignment.Center).size(28.dp))
    } else {
        AsyncImage(model = material.image, contentDescription = material.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
    }
}

@Composable
private fun StarButton(favorite: Boolean, onClick: () -> Unit, modifier: Modifier) {
    Box(
        modifier = modifier.padding(4.dp).size(24.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.85f))
            .clickable(onClickLabel = if (favorite) "取消常用" else "设为常用", onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (favorite) Icons.Default.Star else Icons.Default.StarBorder,
            contentDescription = if (favorite) "已设为常用" else "设为常用",
            tint = if (favorite) PickerStar else PickerTextMuted,
            modifier = Modifier.size(18.dp),
        )
    }
}

/** Above the picker when changing the material of a shown result: what it was counted as. */
@Composable
fun RecognitionPreviewBannerIos(
    label: String?,
    imageUrl: String?,
    hasCategory: Boolean,
    onFeedbackRequested: (() -> Unit)?,
    onFeedback: () -> Unit,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(imageUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)))
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                if (hasCategory) "当前识别：${label.orEmpty()}" else "未选择材料",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = PickerTextPrimary,
            )
            Text("选择其他材料重新识别", fontSize = 12.sp, color = PickerTextMuted)
        }
        if (onFeedbackRequested != null) {
            TextButton(onClick = onFeedback) { Text("反馈", fontSize = 13.sp, color = PickerAccent) }
        }
        IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "关闭", tint = PickerTextMuted) }
    }
}
