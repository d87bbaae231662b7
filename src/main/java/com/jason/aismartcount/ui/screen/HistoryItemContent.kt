package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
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
 * 构建历史记录列表项 Surface 内容。
 */
fun historyItemContent(
    group: GroupedHistoryRecord,
    materialCategories: List<MaterialCategory>,
    uiState: HistoryUiState,
    viewModel: HistoryViewModel,
    historyRepository: HistoryRepository,
    recognitionRepository: RecognitionRepository,
    recognitionCacheManager: RecognitionCacheManager,
    userManager: UserManager,
    context: Context,
    onDetailReRecognizingChange: (Boolean) -> Unit,
    onIsLoadingDetailChange: (Boolean) -> Unit,
    onDetailErrorMessageChange: (String?) -> Unit,
    onShowRecognitionDetailChange: (Boolean) -> Unit,
    onDetailImageChange: (Bitmap?) -> Unit,
    onDetailResultChange: (APIRecognitionResult?) -> Unit,
    onDetailMaterialNameChange: (String) -> Unit,
    onDetailMaterialUnitChange: (String) -> Unit,
    onDetailRecordIdChange: (String) -> Unit,
    onDetailSourceImageUrlChange: (String?) -> Unit,
    onPendingDeleteIdChange: (String?) -> Unit,
    onShowDeleteDialogChange: (Boolean) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        shadowElevation = 0.dp,
        shape = RoundedCornerShape(12.dp)
    ) {
        // The returned lambda is a LazyItemScope extension, so it can be passed straight to a lazy
        // list item. It captures every argument, so each call builds a new lambda bound to that
        // group. The item keeps no state of its own. Detail loading, re-recognition, error text,
        // the detail image and result, and the pending delete all go back to the caller through
        // the callbacks, which must own that state. The Surface gives each row a white card with
        // 12dp rounded corners and no shadow. Every dependency is forwarded unchanged to
        // HistoryListRecordsContent.
        HistoryListRecordsContent(
            group = group,
            materialCategories = materialCategories,
            uiState = uiState,
            viewModel = viewModel,
            historyRepository = historyRepository,
            recognitionRepository = recognitionRepository,
            recognitionCacheManager = recognitionCacheManager,
            userManager = userManager,
            context = context,
            onDetailReRecognizingChange = onDetailReRecognizingChange,
            onIsLoadingDetailChange = onIsLoadingDetailChange,
            onDetailErrorMessageChange = onDetailErrorMessageChange,
            onShowRecognitionDetailChange = onShowRecognitionDetailChange,
            onDetailImageChange = onDetailImageChange,
            onDetailResultChange = onDetailResultChange,
            onDetailMaterialNameChange = onDetailMaterialNameChange,
            onDetailMaterialUnitChange = onDetailMaterialUnitChange,
            onDetailRecordIdChange = onDetailRecordIdChange,
            onDetailSourceImageUrlChange = onDetailSourceImageUrlChange,
            onPendingDeleteIdChange = onPendingDeleteIdChange,
            onShowDeleteDialogChange = onShowDeleteDialogChange
        )()
    }
}
