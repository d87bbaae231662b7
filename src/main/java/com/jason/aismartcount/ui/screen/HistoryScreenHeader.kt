/*
 * Draws the history screen's header: a top bar, a tab switcher and, only on the history tab
 * outside edit mode, a category filter bar. The caller owns the selected tab, the selected
 * category id and the category-settings flag as MutableState holders. The click handlers here
 * write those holders directly, so the caller's screen reacts on its next recomposition. Edit mode
 * is owned by the view model and read through uiState. invoke must be called from a composable.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.ui.viewmodel.HistoryUiState
import com.jason.aismartcount.ui.viewmodel.HistoryViewModel

/**
 * uiState is taken as State rather than as a snapshot value, so lambdas that are created once can
 * still read the latest state when they run.
 */
internal class HistoryScreenHeader(
    private val uiState: State<HistoryUiState>,
    private val viewModel: HistoryViewModel,
    private val onDismiss: () -> Unit,
    private val visibleCategories: List<MaterialCategory>,
    private val selectedTab: MutableState<HistoryTabType>,
    private val selectedCategoryId: MutableState<String?>,
    private val showCategorySettings: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Keeps the top bar and tabs below the system status bar.
        Column(modifier = Modifier.statusBarsPadding()) {
            // The top bar gets isHistoryTab as a plain boolean, recomputed from selectedTab on
            // each recomposition.
            HistoryTopBar(
                isEditMode = uiState.value.isEditMode,
                // Back leaves edit mode first, otherwise dismisses the screen
                onBack = remember(uiState, viewModel, onDismiss) {
                    {
                        // Read at press time, not at composition, so the remembered lambda still
                        // sees the current mode.
                        if (uiState.value.isEditMode) {
                            viewModel.toggleEditMode()
                        } else {
                            onDismiss()
                        }
                    }
                },
                onEditModeToggle = remember(viewModel) { { viewModel.toggleEditMode() } },
                isHistoryTab = selectedTab.value == HistoryTabType.HISTORY
            )
            // The remembered lambda writes through the selectedTab holder, so it needs no key to
            // keep working as the tab changes.
            HistoryTabSwitcher(
                selectedTab = selectedTab.value,
                onTabSelected = remember { { tab -> selectedTab.value = tab } }
            )
            // The category filter shows only on the history tab and is hidden in edit mode.
            if (selectedTab.value == HistoryTabType.HISTORY && !uiState.value.isEditMode) {
                // Opening settings only raises showCategorySettings; what appears after that is up
                // to the caller.
                CategoryFilterBar(
                    categories = visibleCategories,
                    selectedCategoryId = selectedCategoryId.value,
                    onCategorySelected = remember(viewModel) { { categoryId ->
                        selectedCategoryId.value = categoryId
                        // Local state drives the shown selection right away, and the view model
                        // gets the same id to update its own state.
                        viewModel.setSelectedCategory(categoryId)
                    } },
                    onSettingsClick = remember { { showCategorySettings.value = true } }
                )
            }
        }
    }
}
