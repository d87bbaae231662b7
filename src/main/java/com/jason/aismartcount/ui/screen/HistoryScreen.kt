/*
 * Forms the root of the history page: it builds the HistoryViewModel, repositories and managers,
 * and holds every piece of state the header, the tab content and the overlays share. Category
 * visibility, login status and the selected filter decide what the list asks the view model for. A
 * refresh runs when login turns true, and the category list is read when the screen enters
 * composition. After the Scaffold it draws three overlays on top of the page: the recognition
 * result for an opened record, the single delete confirmation, and an error alert. These overlays
 * are driven by the same state holders the list writes through its setters.
 */
package com.jason.aismartcount.ui.screen

import android.graphics.Bitmap
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.manager.FormSelectionManager
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.HistoryRecord
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.PendingRegionBox
import com.jason.aismartcount.data.repository.HistoryRepository
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import com.jason.aismartcount.data.repository.RecognitionRepository
import com.jason.aismartcount.ui.viewmodel.HistoryViewModel
import com.jason.aismartcount.ui.viewmodel.HistoryViewModelFactory
import kotlinx.coroutines.launch

/**
 * 识别历史：识别记录（按天分组、品类筛选、左滑删除、编辑模式批量删除与生成表单、点开看识别结果）和制单记录两个标签。
 * The state the pieces share lives here and is handed down as state holders or values with setters.
 */
@Composable
fun HistoryScreen(
    onBackClick: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onRecordClick: (String) -> Unit,
    onFormDetailClick: (String) -> Unit,
    onCreateFormClick: (List<HistoryRecord>) -> Unit,
    onCategorySettingsClick: () -> Unit,
    onFeedbackClick: () -> Unit
) {
    val context = LocalContext.current
    // The repository in the factory is used only when the view model is first created; later
    // recompositions get the retained instance.
    val viewModel: HistoryViewModel = viewModel(factory = HistoryViewModelFactory(HistoryRepository()))
    val uiState = viewModel.uiState.collectAsState()
    // Remembered so that the login flow and the managers are not rebuilt on every recomposition.
    val userManager = remember { UserManager(context) }
    // A null initial value means login status is still unknown, which is kept apart from false;
    // only true triggers a load.
    val isLoggedIn = userManager.isLoggedIn.collectAsState(initial = null)
    val historyRepositoryForDetail = remember { HistoryRepository() }
    val recognitionRepository = remember { RecognitionRepository() }
    val recognitionCacheManager = remember { RecognitionCacheManager(context) }
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    // The tab and the category filter survive configuration changes through saved state, while the
    // dialog and detail flags below reset.
    val selectedTab = rememberSaveable { mutableStateOf(HistoryTabType.HISTORY) }
    val selectedCategoryId = rememberSaveable { mutableStateOf<String?>(null) }
    // Empty until the categories effect finishes, so unit and name lookups fall back until then.
    val materialCategories = remember { mutableStateOf<List<MaterialCategory>>(emptyList()) }
    val showCategorySettings = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showBatchDeleteDialog = remember { mutableStateOf(false) }
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    val showRecognitionDetail = remember { mutableStateOf(false) }
    val detailImage = remember { mutableStateOf<Bitmap?>(null) }
    val detailResult = remember { mutableStateOf<APIRecognitionResult?>(null) }
    val detailMaterialName = remember { mutableStateOf("") }
    // Defaults to 根, the same fallback unit used elsewhere on this page.
    val detailMaterialUnit = remember { mutableStateOf("根") }
    val isLoadingDetail = remember { mutableStateOf(false) }
    val detailErrorMessage = remember { mutableStateOf<String?>(null) }
    val detailRecordId = remember { mutableStateOf<String?>(null) }
    val detailReRecognizing = remember { mutableStateOf(false) }
    val detailSourceImageUrl = remember { mutableStateOf<String?>(null) }
    // Filled by reRecognizeDetail and cleared by the result screen once it has used the box.
    val detailPendingRegionBox = remember { mutableStateOf<PendingRegionBox?>(null) }

    // Categories are read again each time the screen shows, e.g. after the category settings.
    LaunchedEffect(Unit) {
        materialCategories.value = MaterialCategoryRepository(context).loadCategories()
    }
    // Runs again whenever the login value changes; null and false do nothing, and a refresh keeps
    // the current filter.
    LaunchedEffect(isLoggedIn.value) {
        if (isLoggedIn.value == true) viewModel.refresh(selectedCategoryId.value)
    }
    // The filter bar's gear asks for the category settings, which is a page of its own.
    LaunchedEffect(showCategorySettings.value) {
        // The flag is reset before navigating, so that tapping the gear again after returning
        // changes the value and starts this effect once more.
        if (showCategorySettings.value) {
            showCategorySettings.value = false
            onCategorySettingsClick()
        }
    }
    // Hidden categories are left out of the filter bar only; the name and unit lookups below use
    // the full list.
    val visibleCategories = materialCategories.value.filter { it.isVisible }

    Scaffold(
        topBar = {
            HistoryScreenHeader(
                uiState, viewModel, onBackClick, visibleCategories, selectedTab, selectedCategoryId, showCategorySettings
            )()
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color(0xFFF5F5F5)
    ) { paddingValues ->
        HistoryScreenContent(
            paddingValues = paddingValues,
            selectedTab = selectedTab,
            isLoggedIn = isLoggedIn,
            onNavigateToLogin = onNavigateToLogin,
            uiState = uiState,
            groupedRecords = viewModel.getGroupedRecords(),
            materialCategories = materialCategories,
            visibleCategories = visibleCategories,
            selectedCategoryId = selectedCategoryId,
            viewModel = viewModel,
            historyRepositoryForDetail = historyRepositoryForDetail,
            recognitionRepository = recognitionRepository,
            recognitionCacheManager = recognitionCacheManager,
            userManager = userManager,
            context = context,
            showDeleteDialog = showDeleteDialog,
            showBatchDeleteDialog = showBatchDeleteDialog,
            pendingDeleteId = pendingDeleteId,
            showRecognitionDetail = showRecognitionDetail,
            detailImage = detailImage,
            detailResult = detailResult,
            detailMaterialName = detailMaterialName,
            detailMaterialUnit = detailMaterialUnit,
            isLoadingDetail = isLoadingDetail,
            detailErrorMessage = detailErrorMessage,
            detailRecordId = detailRecordId,
            detailReRecognizing = detailReRecognizing,
            detailSourceImageUrl = detailSourceImageUrl,
            snackbarHostState = snackbarHostState,
            coroutineScope = coroutineScope,
            onNavigateToFormCreation = { records ->
                // Form creation reads the records from the selection manager.
                FormSelectionManager.setSelectedRecords(records)
                onCreateFormClick(records)
            },
            onDismiss = onBackClick,
            onNavigateToFormDetail = onFormDetailClick
        )
    }

    // A record opened from the list: its recognition result, to edit, save or count again.
    if (showRecognitionDetail.value) {
        // Placed after the Scaffold so it is drawn above the page. Dismissing it clears the
        // result, image and record id.
        RecognitionResultScreen(
            result = detailResult.value,
            image = detailImage.value,
            onDismiss = {
                showRecognitionDetail.value = false
                detailResult.value = null
                detailImage.value = null
                detailRecordId.value = null
            },
            recordId = detailRecordId.value,
            sourceImageUrl = detailSourceImageUrl.value,
            category = materialCategories.value.firstOrNull { it.id == detailResult.value?.materialType },
            materialName = detailMaterialName.value,
            materialUnit = detailMaterialUnit.value,
            isLoading = isLoadingDetail.value,
            isReRecognizing = detailReRecognizing.value,
            pendingRegionBox = detailPendingRegionBox.value,
            onPendingRegionBoxConsumed = { detailPendingRegionBox.value = null },
            onReRecognize = { category ->
                coroutineScope.launch {
                    // Receives the state holders so the new result, image, errors and flags are
                    // written straight into the shared state.
                    reRecognizeDetail(
                        userManager, category, detailSourceImageUrl, detailErrorMessage, detailRecordId, detailResult,
                        detailImage, materialCategories, detailReRecognizing, context, recognitionRepository,
                        recognitionCacheManager, viewModel, detailPendingRegionBox, detailMaterialName, detailMaterialUnit
                    )
                }
            }
        )
    }
    // A record that could not be opened leaves nothing to show once its error is read.
    LaunchedEffect(detailErrorMessage.value, isLoadingDetail.value) {
        // Keyed only on the error and the loading flag, so it checks again after a load ends or an
        // error is dismissed. With no error, no load and no result, there is nothing to show and
        // the overlay closes.
        if (detailErrorMessage.value == null && !isLoadingDetail.value && detailResult.value == null) {
            showRecognitionDetail.value = false
        }
    }

    // The dialog shows only while the pending id matches a loaded record; if that record leaves
    // the list, the dialog disappears even while its flag is still set.
    val pendingRecord = uiState.value.records.firstOrNull { it.id == pendingDeleteId.value }
    if (showDeleteDialog.value && pendingRecord != null) {
        // Dismissing clears both the flag and the pending id.
        Dialog(onDismissRequest = { showDeleteDialog.value = false; pendingDeleteId.value = null }) {
            // The unit falls back to 根 when the record's category is not found.
            val unit = materialCategories.value.firstOrNull { it.id == pendingRecord.materialType }?.unit ?: "根"
            HistoryDeleteConfirmContent(
                viewModel, coroutineScope, showDeleteDialog, pendingDeleteId, snackbarHostState,
                "${pendingRecord.materialName} ${pendingRecord.totalCount}$unit\n${pendingRecord.createdAt}"
            )
        }
    }
    // Shown whenever a detail error is set, whether or not the overlay is open. Clearing it can
    // let the effect above close an overlay that has no result.
    detailErrorMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { detailErrorMessage.value = null },
            text = { Text(message) },
            confirmButton = { DetailErrorDismissButton(detailErrorMessage)() }
        )
    }
}
