/*
 * Builds the body of a material-picker bottom sheet as a Compose layout: a recognition-preview
 * banner or plain header, a tab row, an optional horizontal group strip, then an empty state, a
 * favorites grid or a list of group cards. The caller owns all state and passes it in, including
 * MutableState holders that this code both reads and writes, such as the selected tab, the
 * highlighted group and the single-group flag. Every close path goes through dismissSheet with the
 * same scope and flags.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.MaterialNamedGroup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Built with the whole sheet state and then called like a function through invoke; reading the
 * MutableState fields inside invoke makes the layout recompose whenever the caller or this code
 * changes them.
 */
class MaterialTypePickerSheetContent(
	private val showRecognitionPreviewBanner: Boolean,
	private val previewLabel: String?,
	private val previewImageUrl: String?,
	private val previewCategory: MaterialCategory?,
	private val onFeedbackRequested: (() -> Unit)?,
	private val scope: CoroutineScope,
	private val onDismiss: () -> Unit,
	private val selectedTab: MutableState<MaterialTab>,
	private val showAllGroupTabStrip: Boolean,
	private val allSections: List<MaterialNamedGroup>,
	private val highlightedGroupId: MutableState<String?>,
	private val sectionListState: LazyListState,
	private val displayedCategories: List<MaterialCategory>,
	private val effectiveSelectedId: String?,
	private val onToggleFavorite: (MaterialCategory) -> Unit,
	private val onSelect: (MaterialCategory) -> Unit,
	private val visibleAllSections: List<MaterialNamedGroup>,
	private val isDismissing: MutableState<Boolean>,
	private val sheetVisible: MutableState<Boolean>,
	private val showCurrentGroupOnly: MutableState<Boolean>,
	private val showingSearch: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke() {
		Column(
			modifier = Modifier.fillMaxSize(),
		) {
			if (showRecognitionPreviewBanner) {
				RecognitionPreviewBannerIos(
					previewLabel,
					previewImageUrl,
					previewCategory != null,
					onFeedbackRequested,
					{
						// The banner's feedback action closes the sheet and hands the feedback
						// callback to dismissSheet as onDone; the safe call makes it do nothing
						// when no callback was given.
						dismissSheet(scope, isDismissing, onDismiss, sheetVisible, onDone = { onFeedbackRequested?.invoke() })
					},
					{
						dismissSheet(scope, isDismissing, onDismiss, sheetVisible)
					},
				)
			} else {
				MaterialPickerSheetHeader(
					onCancelClick = {
						dismissSheet(scope, isDismissing, onDismiss, sheetVisible)
					},
				)
			}
			MaterialPickerTabRow(
				selectedTab = selectedTab.value,
				onTabSelected = { newTab -> selectedTab.value = newTab },
				onCancelClick = {
					dismissSheet(scope, isDismissing, onDismiss, sheetVisible)
				},
				showGroupTabStrip = showAllGroupTabStrip,
				isGroupModeOnly = showCurrentGroupOnly.value,
				onToggleGroupMode = {
					if (showAllGroupTabStrip) {
						// The mode only flips while the group strip is shown, so with the strip
						// hidden the tab row cannot switch single-group mode on or off.
						showCurrentGroupOnly.value = !showCurrentGroupOnly.value
					}
				},
			)
			if (showAllGroupTabStrip) {
				HorizontalGroupTabStripIos(
					groups = allSections,
					selectedGroupId = highlightedGroupId.value,
					onSearchClick = { showingSearch.value = true },
					onGroupSelected = { groupId ->
						onGroupTabSelected(
							allSections, scope, highlightedGroupId, showCurrentGroupOnly,
							sectionListState, groupId
						)
					},
				)
				HorizontalDivider(
					modifier = Modifier.fillMaxWidth(),
					thickness = 0.5.dp,
					color = Color.Black.copy(alpha = 0.06f),
				)
			}
			// The empty text depends on the tab: FAVORITE adds a hint on how to add favorites, and
			// every other tab shows only the no-materials message.
			if (displayedCategories.isEmpty()) {
				// 空状态
				Box(
					modifier = Modifier
						.weight(1f)
						.fillMaxWidth(),
					contentAlignment = Alignment.Center,
				) {
					Column(
						horizontalAlignment = Alignment.CenterHorizontally,
					) {
						Icon(
							imageVector = Icons.Default.StarBorder,
							contentDescription = null,
							modifier = Modifier.size(48.dp),
							tint = PickerTextMuted,
						)
						Spacer(Modifier.height(16.dp))
						Text(
							text = if (selectedTab.value == MaterialTab.FAVORITE) "暂无常用" else "暂无材料",
							fontSize = 16.sp,
							fontWeight = FontWeight.Medium,
							color = PickerTextPrimary,
						)
						if (selectedTab.value == MaterialTab.FAVORITE) {
							Spacer(Modifier.height(12.dp))
							Text(
								text = "点全部>选择星星>设置常用",
								fontSize = 13.sp,
								color = PickerTextMuted,
							)
						}
					}
				}
			} else {
				when (selectedTab.value) {
					MaterialTab.FAVORITE -> {
						LazyVerticalGridCompat(
							displayedCategories,
							effectiveSelectedId,
							onToggleFavorite,
							{ category ->
								onSelect(category)
								// Picking in the favorites grid passes 200L as an extra argument
								// to dismissSheet; picking from the ALL list below does not.
								dismissSheet(scope, isDismissing, onDismiss, sheetVisible, 200L)
							},
							Modifier
								.weight(1f),
							false,
						)
					}
					MaterialTab.ALL -> {
						LazyColumn(
							state = sectionListState,
							modifier = Modifier
								.weight(1f)
								.fillMaxWidth()
								.then(
									if (showCurrentGroupOnly.value && allSections.size > 1) {
										// Gestures are attached only in single-group mode with
										// more than one section. This handler is keyed on
										// allSections and the highlighted id, so a change to
										// either restarts it and drops a half-finished press. The
										// drag detector chained after it is keyed on allSections
										// only.
										Modifier.pointerInput(allSections, highlightedGroupId.value) {
											var pressedGroupId: String? = null
											var pressedAtMs = 0L
											awaitPointerEventScope {
												while (true) {
													val event = awaitPointerEvent()
													// A down event has a pressed change to pick, but on
													// release nothing is pressed, so the first change is
													// used instead.
													val change = event.changes.firstOrNull { it.pressed } ?: event.changes.firstOrNull()
													val position = change?.position
													when {
														// changedToDown is false for a change another
														// handler already consumed, so such presses are
														// ignored; otherwise the group under the touch's y
														// is recorded.
														change != null && position != null && change.changedToDown() -> {
															pressedGroupId = allSections.axisGroupIdAt(
																y = position.y,
																currentGroupId = highlightedGroupId.value,
															)
															// The earliest uptime among the changes marks the
															// press start, and it falls back to 0 when there are
															// no changes.
															pressedAtMs = event.changes.minOfOrNull { touch -> touch.uptimeMillis } ?: 0L
														}
														change != null && change.changedToUp() -> {
															val upGroupId = allSections.axisGroupIdAt(
																y = position?.y,
																currentGroupId = highlightedGroupId.value,
															)
															val upAtMs = event.changes.maxOfOrNull { touch -> touch.uptimeMillis } ?: 0L
															// For example, a down at 1000 ms and an up at 1600
															// ms give 600 ms held, which counts as long only if
															// it reaches AXIS_LONG_PRESS_TIMEOUT_MS.
															val isLongPress = upAtMs - pressedAtMs >= AXIS_LONG_PRESS_TIMEOUT_MS
															// A switch needs a long press that starts and ends
															// on the same non-null group, and
															// focusSingleGroupFromAxis must report success.
															// pressedGroupId is reset after every release, so a
															// release with no recorded down cannot match.
															// Changes are consumed only after a switch, which
															// leaves plain taps and scrolls to the list.
															if (
																isLongPress &&
																pressedGroupId == upGroupId &&
																upGroupId != null &&
																focusSingleGroupFromAxis(allSections, upGroupId, highlightedGroupId)
															) {
																event.changes.forEach { touch -> touch.consume() }
															}
															pressedGroupId = null
															pressedAtMs = 0L
														}
														// A release that changedToUp rejected, such as one
														// already consumed elsewhere, still clears the
														// recorded press, so a stale group cannot match the
														// next release.
														change != null && !change.pressed -> {
															pressedGroupId = null
															pressedAtMs = 0L
														}
													}
												}
											}
										}.pointerInput(allSections) { detectAllListDragGestures(allSections, highlightedGroupId) }
									} else {
										Modifier
									},
								),
							contentPadding = PaddingValues(top = 8.dp, bottom = 8.dp),
							verticalArrangement = Arrangement.spacedBy(16.dp),
						) {
							// Keys come from section ids, so the ids in visibleAllSections must be
							// unique, because LazyColumn rejects duplicate keys.
							items(
								visibleAllSections,
								key = { it.id },
							) { section ->
								if (section.items.isNotEmpty()) {
									Card(
										modifier = Modifier.fillMaxWidth(),
										shape = RoundedCornerShape(12.dp),
										colors = CardDefaults.cardColors(containerColor = Color.White),
										elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
									) {
										Column(
											modifier = Modifier.padding(12.dp),
										) {
											Text(
												text = section.title,
												fontSize = 11.sp,
												fontWeight = FontWeight.Medium,
												color = PickerTextMuted,
												modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
											)
											Row(
												modifier = Modifier
													.fillMaxWidth()
													.padding(4.dp, 4.dp, 4.dp, 0.dp),
											) {
												section.items.forEachIndexed { i, material ->
													Box(modifier = Modifier.weight(1f)) {
														MaterialGridItemIos(
															material = material,
															isSelected = material.id == effectiveSelectedId,
															onStarClick = { onToggleFavorite(material) },
															onClick = {
																onSelect(material)
																dismissSheet(scope, isDismissing, onDismiss, sheetVisible)
															},
														)
													}
													if (i < section.items.lastIndex) {
														Spacer(Modifier.width(12.dp))
													}
												}
												// 填充空位保持对齐
												repeat(4 - section.items.size) {
													// Fillers get the same weight as items, so a short
													// row keeps four equal columns. For example, with 2
													// items two fillers are added with one 12 dp gap
													// between them. A row of four or more gets none,
													// because repeat runs nothing for a count of zero or
													// less.
													Spacer(Modifier.weight(1f))
													if (it < 4 - section.items.size - 1) Spacer(Modifier.width(12.dp))
												}
											}
											Spacer(Modifier.height(4.dp))
										}
									}
								}
							}
						}
					}
				}
			}
			// 反馈入口（非识别预览模式）
			if (onFeedbackRequested != null && !showRecognitionPreviewBanner) {
				// The button shows only when a feedback callback exists and the banner is hidden,
				// since the banner has its own feedback action.
				TextButton(
					onClick = {
						dismissSheet(
							scope,
							isDismissing,
							onDismiss,
							sheetVisible,
							onDone = onFeedbackRequested,
						)
					},
					modifier = Modifier
						.fillMaxWidth()
						.padding(16.dp, 10.dp),
				) {
					Text("以上材料都不是 加入常用 >", fontSize = 15.sp, color = PickerTextSecondary)
				}
			}
			// Pads the bottom by the navigation bar height so the last content stays above it.
			Spacer(
				Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars)
			)
		}
	}

	companion object {
		/**
		 * Tapping a group tab always highlights it. In single-group mode it stops there; otherwise
		 * it scrolls to that group's index in allSections, and an unknown id gives -1 and no
		 * scroll. The scroll runs in the caller's scope because animateScrollToItem suspends.
		 */
		private fun onGroupTabSelected(
			allSections: List<MaterialNamedGroup>,
			scope: CoroutineScope,
			highlightedGroupId: MutableState<String?>,
			showCurrentGroupOnly: MutableState<Boolean>,
			sectionListState: LazyListState,
			groupId: String,
		) {
			highlightedGroupId.value = groupId
			if (showCurrentGroupOnly.value) return
			val targetIndex = allSections.indexOfFirst { it.id == groupId }
			if (targetIndex >= 0) {
				scope.launch {
					sectionListState.animateScrollToItem(targetIndex)
				}
			}
		}
	}
}
