/*
 * Renders the records of one date group as a column of swipeable rows separated by thin dividers,
 * and wires each row's tap, selection and delete actions. No detail or delete state is held here:
 * changes are reported upward through the constructor's setter callbacks, while selection goes
 * through the view model. A tap outside edit mode passes the record, repositories and managers to
 * loadRecognitionDetail together with three callbacks: one sets the detail flags, one fills the
 * detail fields, and one stores an error message. A delete action only stores the record id and
 * raises the confirmation dialog; no deletion is performed here.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.GroupedHistoryRecord
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.repository.HistoryRepository
import com.jason.aismartcount.data.repository.RecognitionRepository
import com.jason.aismartcount.ui.viewmodel.HistoryUiState
import com.jason.aismartcount.ui.viewmodel.HistoryViewModel

/**
 * Holds a snapshot of one group, the current UI state and one setter callback per piece of detail
 * or delete-dialog state; all fields are read-only, so showing a changed uiState needs a new
 * instance.
 */
class HistoryListRecordsContent(
    private val group: GroupedHistoryRecord,
    private val materialCategories: List<MaterialCategory>,
    private val uiState: HistoryUiState,
    private val viewModel: HistoryViewModel,
    private val historyRepository: HistoryRepository,
    private val recognitionRepository: RecognitionRepository,
    private val recognitionCacheManager: RecognitionCacheManager,
    private val userManager: UserManager,
    private val context: Context,
    private val onDetailReRecognizingChange: (Boolean) -> Unit,
    private val onIsLoadingDetailChange: (Boolean) -> Unit,
    private val onDetailErrorMessageChange: (String?) -> Unit,
    private val onShowRecognitionDetailChange: (Boolean) -> Unit,
    private val onDetailImageChange: (Bitmap?) -> Unit,
    private val onDetailResultChange: (APIRecognitionResult?) -> Unit,
    private val onDetailMaterialNameChange: (String) -> Unit,
    private val onDetailMaterialUnitChange: (String) -> Unit,
    private val onDetailRecordIdChange: (String) -> Unit,
    private val onDetailSourceImageUrlChange: (String?) -> Unit,
    private val onPendingDeleteIdChange: (String) -> Unit,
    private val onShowDeleteDialogChange: (Boolean) -> Unit
) {

    @Composable
    operator fun invoke() {
        // Zero spacing keeps the rows flush, so the dividers drawn after each row are the only
        // visual separation.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.Start
        ) {
            group.records.forEachIndexed { index, record ->
                val isLastRecordInGroup = index == group.records.lastIndex
                // Looks up the category whose id equals the record's materialType; when none
                // matches, or the category list is empty, the fixed fallback unit string is shown.
                val unit = materialCategories.find { it.id == record.materialType }?.unit ?: "根"
                val isEditMode = uiState.isEditMode
                // Selection is a membership check of the record id against uiState, redone on
                // every recomposition.
                val isSelected = uiState.selectedRecordIds.contains(record.id)
                // Remembered per viewModel and record, so the row receives the same lambda
                // instance across recompositions until either one changes.
                val onToggleSelection = remember(viewModel, record) {
                    { viewModel.toggleRecordSelection(record.id) }
                }
                // In edit mode a tap toggles selection; otherwise it opens the recognition detail
                val onClick = remember(
                    uiState,
                    record,
                    materialCategories,
                    historyRepository,
                    recognitionRepository,
                    recognitionCacheManager,
                    userManager,
                    context,
                    onDetailReRecognizingChange,
                    onIsLoadingDetailChange,
                    onDetailErrorMessageChange,
                    onShowRecognitionDetailChange,
                    onDetailImageChange,
                    onDetailResultChange,
                    onDetailMaterialNameChange,
                    onDetailMaterialUnitChange,
                    onDetailRecordIdChange,
                    onDetailSourceImageUrlChange,
                    viewModel
                ) {
                    {
                        // The captured uiState is one of the remember keys, so this branch always
                        // follows the latest state passed into this instance.
                        if (uiState.isEditMode) {
                            viewModel.toggleRecordSelection(record.id)
                        } else {
                            loadRecognitionDetail(
                                record,
                                materialCategories,
                                historyRepository,
                                recognitionRepository,
                                recognitionCacheManager,
                                userManager,
                                context,
                                {
                                    // Before loading, this clears any re-recognition flag and
                                    // earlier error, marks loading, and opens the detail view
                                    // already in the loading state.
                                    onDetailReRecognizingChange(false)
                                    onIsLoadingDetailChange(true)
                                    onDetailErrorMessageChange(null)
                                    onShowRecognitionDetailChange(true)
                                },
                                { image, result, materialName, materialUnit, recordId, imageUrl ->
                                    onDetailImageChange(image)
                                    // Fills every detail field from the loaded values, then clears
                                    // both the re-recognition and loading flags and keeps the
                                    // detail view shown.
                                    onDetailResultChange(result)
                                    onDetailMaterialNameChange(materialName)
                                    onDetailMaterialUnitChange(materialUnit)
                                    onDetailRecordIdChange(recordId)
                                    onDetailSourceImageUrlChange(imageUrl)
                                    onDetailReRecognizingChange(false)
                                    onIsLoadingDetailChange(false)
                                    onShowRecognitionDetailChange(true)
                                },
                                { message ->
                                    onDetailReRecognizingChange(false)
                                    // On failure the message is stored and loading stops, but the
                                    // detail visibility is left unchanged, so a detail view that
                                    // was already opened stays open.
                                    onDetailErrorMessageChange(message)
                                    onIsLoadingDetailChange(false)
                                }
                            )
                        }
                    }
                }
                // Deletion takes two steps: this only records which id is pending and shows the
                // confirmation dialog.
                val onDeleteClick = remember(
                    onPendingDeleteIdChange,
                    record,
                    onShowDeleteDialogChange
                ) {
                    {
                        onPendingDeleteIdChange(record.id)
                        onShowDeleteDialogChange(true)
                    }
                }
                SwipeableHistoryRecordItem(
                    record = record,
                    isEditMode = isEditMode,
                    isSelected = isSelected,
                    unit = unit,
                    onToggleSelection = onToggleSelection,
                    onClick = onClick,
                    onDeleteClick = onDeleteClick
                )

                // For a group of three records lastIndex is 2, so rows 0 and 1 get a divider
                // beneath them and row 2 does not; a single-record group gets no divider.
                if (!isLastRecordInGroup) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        thickness = 0.5.dp,
                        color = Color.Gray.copy(alpha = 0.2f)
                    )
                }
            }
        }
    }
}
