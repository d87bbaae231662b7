/*
 * Draws the material picker's bottom sheet as a rounded Surface holding
 * MaterialTypePickerSheetContent and, while showingSearch is set, a MaterialSearchScreen next to
 * it. Most constructor values are passed straight through. The MutableState flags are the caller's
 * own objects, shared with the content, so a value one side writes is read by the other on the
 * next recomposition. The search closes the sheet through dismissSheet, using the same scope,
 * isDismissing, sheetVisible and onDismiss that the content receives.
 */
package com.jason.aismartcount.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.MaterialNamedGroup
import com.jason.aismartcount.ui.screen.MaterialSearchScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the caller's MutableState objects rather than their values, so writes made here, such as
 * clearing showingSearch or setting selectionCommitted, change state the caller also holds.
 */
internal class MaterialTypePickerSheet(
    private val sheetHeightFraction: Float,
    private val categories: List<MaterialCategory>,
    private val effectiveSelectedId: String,
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val onSelect: (MaterialCategory) -> Unit,
    private val onToggleFavorite: (MaterialCategory) -> Unit,
    private val onFeedbackRequested: (() -> Unit)?,
    private val showRecognitionPreviewBanner: Boolean,
    private val previewLabel: String,
    private val previewImageUrl: String,
    private val previewCategory: MaterialCategory?,
    private val selectedTab: MutableState<MaterialTab>,
    private val showAllGroupTabStrip: Boolean,
    private val allSections: List<MaterialNamedGroup>,
    private val highlightedGroupId: MutableState<String?>,
    private val sectionListState: LazyListState,
    private val displayedCategories: List<MaterialCategory>,
    private val visibleAllSections: List<MaterialNamedGroup>,
    private val isDismissing: MutableState<Boolean>,
    private val sheetVisible: MutableState<Boolean>,
    private val showCurrentGroupOnly: MutableState<Boolean>,
    private val showingSearch: MutableState<Boolean>,
    private val selectionCommitted: MutableState<Boolean>,
) {
    /**
     * Declared as a composable operator invoke, so a built instance is called like a function
     * inside the caller's composition, and each call reads the current values of the shared
     * states.
     */
    @Composable
    operator fun invoke(contentAnimatedVisibilityScope: AnimatedVisibilityScope) {
        // fillMaxHeight takes sheetHeightFraction of the height the parent allows, so 0.9 gives
        // nine tenths. The clickable with an empty handler, no indication and a remembered
        // interaction source makes the Surface consume taps on blank sheet area without a ripple,
        // instead of letting them reach whatever lies beneath it. The content is given the
        // dismissal states but not selectionCommitted, which only the search path uses here.
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(sheetHeightFraction)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { },
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            color = PickerSheetBg,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            content = {
                MaterialTypePickerSheetContent(
                    showRecognitionPreviewBanner = showRecognitionPreviewBanner,
                    previewLabel = previewLabel,
                    previewImageUrl = previewImageUrl,
                    previewCategory = previewCategory,
                    onFeedbackRequested = onFeedbackRequested,
                    scope = scope,
                    onDismiss = onDismiss,
                    selectedTab = selectedTab,
                    showAllGroupTabStrip = showAllGroupTabStrip,
                    allSections = allSections,
                    highlightedGroupId = highlightedGroupId,
                    sectionListState = sectionListState,
                    displayedCategories = displayedCategories,
                    effectiveSelectedId = effectiveSelectedId,
                    onToggleFavorite = onToggleFavorite,
                    onSelect = onSelect,
                    visibleAllSections = visibleAllSections,
                    isDismissing = isDismissing,
                    sheetVisible = sheetVisible,
                    showCurrentGroupOnly = showCurrentGroupOnly,
                    showingSearch = showingSearch,
                )()
            },
        )
        // The search's own onDismiss only clears showingSearch. That drops this branch on the next
        // recomposition and leaves the sheet open, since no dismissal state is touched.
        if (showingSearch.value) {
            // selectionCommitted lets only the first category pick through, and this class never
            // clears it. The search is hidden first, and the choice is then passed as
            // dismissSheet's onDone rather than called directly.
            MaterialSearchScreen(
                allCategories = categories,
                currentCategoryId = effectiveSelectedId,
                onDismiss = { showingSearch.value = false },
                onSelectCategory = { category ->
                    if (selectionCommitted.value) return@MaterialSearchScreen
                    selectionCommitted.value = true
                    showingSearch.value = false
                    dismissSheet(
                        scope = scope,
                        isDismissing = isDismissing,
                        onDismiss = onDismiss,
                        sheetVisible = sheetVisible,
                        onDone = { onSelect(category) },
                    )
                },
                onToggleFavorite = onToggleFavorite,
                onFeedbackRequested =
                    if (onFeedbackRequested != null) {
                        {
                            // Hiding the search first means it is gone before the sheet starts
                            // closing, the same order used for a category pick.
                            showingSearch.value = false
                            // onFeedbackRequested is handed over unchanged as onDone, so it runs
                            // only when dismissSheet calls it, not at the moment of the tap.
                            dismissSheet(
                                scope = scope,
                                isDismissing = isDismissing,
                                onDismiss = onDismiss,
                                sheetVisible = sheetVisible,
                                onDone = onFeedbackRequested,
                            )
                        }
                    } else {
                        // With no feedback handler the search receives null, not a wrapper that
                        // would hide the search and dismiss the sheet for no follow-up action.
                        null
                    },
            )
        }
    }
}
