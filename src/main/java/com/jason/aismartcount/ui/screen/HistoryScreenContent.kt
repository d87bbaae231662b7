/*
 * Chooses the body of the history screen from the selected tab and the login state, drawing it
 * inside a full-size, light grey box padded by the insets the caller passes in. On the
 * record-history tab, a three-state login flag decides the view: false shows a login prompt, null
 * shows a centred spinner, and true hands everything to historyListContent. All screen state lives
 * in MutableState holders owned by the caller. This function reads their current values and passes
 * them down, together with lambdas that write back into the same holders, so the list content
 * never keeps that state itself. The form-history tab ignores both the login flag and those
 * holders.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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

/**
 * Reading a holder's value during composition subscribes this composable to it. A write through
 * any setter lambda therefore recomposes it, and fresh values flow down. The detailReRecognizing
 * and detailSourceImageUrl holders are only written here, never read, and
 * historyRepositoryForDetail reaches the list under the name historyRepository.
 */
@Composable
internal fun HistoryScreenContent(
    paddingValues: PaddingValues,
    selectedTab: MutableState<HistoryTabType>,
    isLoggedIn: State<Boolean?>,
    onNavigateToLogin: () -> Unit,
    uiState: State<HistoryUiState>,
    groupedRecords: List<GroupedHistoryRecord>,
    materialCategories: MutableState<List<MaterialCategory>>,
    visibleCategories: List<MaterialCategory>,
    selectedCategoryId: MutableState<String?>,
    viewModel: HistoryViewModel,
    historyRepositoryForDetail: HistoryRepository,
    recognitionRepository: RecognitionRepository,
    recognitionCacheManager: RecognitionCacheManager,
    userManager: UserManager,
    context: Context,
    showDeleteDialog: MutableState<Boolean>,
    showBatchDeleteDialog: MutableState<Boolean>,
    pendingDeleteId: MutableState<String?>,
    showRecognitionDetail: MutableState<Boolean>,
    detailImage: MutableState<Bitmap?>,
    detailResult: MutableState<APIRecognitionResult?>,
    detailMaterialName: MutableState<String>,
    detailMaterialUnit: MutableState<String>,
    isLoadingDetail: MutableState<Boolean>,
    detailErrorMessage: MutableState<String?>,
    detailRecordId: MutableState<String?>,
    detailReRecognizing: MutableState<Boolean>,
    detailSourceImageUrl: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
    onNavigateToFormCreation: (List<HistoryRecord>) -> Unit,
    onDismiss: () -> Unit,
    onNavigateToFormDetail: (String) -> Unit
) {
    // The background is applied before the padding, so the grey fills the whole area under the
    // insets while the content stays inside them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
            .padding(paddingValues),
        contentAlignment = Alignment.TopStart
    ) {
        // Switching selectedTab.value swaps the whole body on the next recomposition. Holders such
        // as the detail and dialog flags are not touched by the switch, so they keep their values
        // when the user returns to the first tab.
        when (selectedTab.value) {
            // This is the only branch that depends on the login state or uses the repositories,
            // managers, context and snackbar passed in.
            HistoryTabType.HISTORY -> {
                // ✅ 如果未登录，显示登录提示
                if (isLoggedIn.value == false) {
                    // The flag is compared to false explicitly because it is nullable. A null
                    // value means the login state is not known yet and must reach the next branch,
                    // not fall into the logged-out case.
                    HistoryLoginRequiredView(onNavigateToLogin = onNavigateToLogin)
                } else if (isLoggedIn.value == null) {
                    // 登录状态未初始化，显示加载中
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // The spinner stays up for as long as isLoggedIn stays null. It gives way
                        // to the prompt or the list as soon as the holder becomes false or true.
                        CircularProgressIndicator()
                    }
                } else {
                    // 已登录：正常显示历史列表
                    historyListContent(
                        uiState = uiState.value,
                        groupedRecords = groupedRecords,
                        materialCategories = materialCategories.value,
                        visibleCategories = visibleCategories,
                        selectedCategoryId = selectedCategoryId.value,
                        viewModel = viewModel,
                        historyRepository = historyRepositoryForDetail,
                        recognitionRepository = recognitionRepository,
                        recognitionCacheManager = recognitionCacheManager,
                        userManager = userManager,
                        context = context,
                        showDeleteDialog = showDeleteDialog.value,
                        showBatchDeleteDialog = showBatchDeleteDialog.value,
                        pendingDeleteId = pendingDeleteId.value,
                        showRecognitionDetail = showRecognitionDetail.value,
                        detailImage = detailImage.value,
                        detailResult = detailResult.value,
                        detailMaterialName = detailMaterialName.value,
                        detailMaterialUnit = detailMaterialUnit.value,
                        isLoadingDetail = isLoadingDetail.value,
                        detailErrorMessage = detailErrorMessage.value,
                        detailRecordId = detailRecordId.value,
                        onShowDeleteDialog = { showDeleteDialog.value = it },
                        onShowBatchDeleteDialog = { showBatchDeleteDialog.value = it },
                        onPendingDeleteIdChange = { pendingDeleteId.value = it },
                        onShowRecognitionDetail = { showRecognitionDetail.value = it },
                        onDetailImageChange = { detailImage.value = it },
                        onDetailResultChange = { detailResult.value = it },
                        onDetailMaterialNameChange = { detailMaterialName.value = it },
                        onDetailMaterialUnitChange = { detailMaterialUnit.value = it },
                        onIsLoadingDetailChange = { isLoadingDetail.value = it },
                        onDetailReRecognizingChange = { detailReRecognizing.value = it },
                        onDetailErrorMessageChange = { detailErrorMessage.value = it },
                        onDetailRecordIdChange = { detailRecordId.value = it },
                        onDetailSourceUrlChange = { detailSourceImageUrl.value = it },
                        snackbarHostState = snackbarHostState,
                        coroutineScope = coroutineScope,
                        onNavigateToFormCreation = onNavigateToFormCreation
                    )
                }
            }
            // This branch shows the embedded form list whatever the login flag holds, so any login
            // check for it has to happen elsewhere.
            HistoryTabType.FORM_HISTORY -> {
                // The id received by onNavigateToForm is forwarded unchanged to the caller's
                // onNavigateToFormDetail.
                FormHistoryContentViewEmbedded(
                    onDismiss = onDismiss,
                    onNavigateToForm = onNavigateToFormDetail
                )
            }
        }
    }
}
