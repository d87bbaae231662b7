/*
 * Assembles the camera home screen. It creates the view model, managers, repositories and every
 * piece of UI state once, and wires up camera binding, settings and lifecycle effects. It then
 * hands all of it to CameraScreenContent, whose invoke draws the page. The overlays are composed
 * after the page, in this order: the recognition result, the material picker, the share sheet,
 * then the permission, login and limit dialogs. Most flags are plain MutableState objects owned
 * here and changed by both the content and these dialogs. For example, a permission dialog's
 * confirm clears its own flag, marks a request as running and opens the system prompt. The
 * prompt's result callback then resets the running flag.
 */
package com.jason.aismartcount.ui.screen

import android.Manifest
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.ShareConfigResolved
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.MessageUnreadState
import com.jason.aismartcount.data.repository.NotificationRepository
import com.jason.aismartcount.data.repository.ShareConfigRepository
import com.jason.aismartcount.ui.camera.CameraManager
import com.jason.aismartcount.ui.components.MaterialTypePicker
import com.jason.aismartcount.ui.utils.rememberImagePicker
import com.jason.aismartcount.ui.viewmodel.CameraViewModel
import com.jason.aismartcount.ui.viewmodel.CameraViewModelFactory
import java.util.concurrent.Executors

/**
 * The camera home: builds the state [CameraScreenContent] draws and hosts its dialogs, the
 * material picker, the app's share sheet and, after a count, the result screen. The callbacks lead
 * to the other screens; onLoginClick follows a logout, onLoginClickAction a prompt.
 */
@Composable
fun CameraScreen(
    onLoginClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onFormsClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onFeedbackClick: () -> Unit,
    onTutorialClick: () -> Unit,
    onMessagesClick: () -> Unit,
    onLoginClickAction: () -> Unit,
    onMemberClick: () -> Unit
) {
    // The local context feeds the view model factory, the managers and the preview view alike.
    val context = LocalContext.current
    val viewModel: CameraViewModel = viewModel(factory = CameraViewModelFactory(context))
    // Remembered with no key, so these objects are built once while the screen stays in
    // composition and are not rebuilt for a new context.
    val userManager = remember { UserManager(context) }
    val appSettingsManager = remember { AppSettingsManager(context) }
    val feedbackRepository = remember { FeedbackRepository(userManager) }
    val notificationRepository = remember { NotificationRepository() }
    val messageReadStore = remember { MessageReadStore(context) }
    val coroutineScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Each collected State is passed on as the State object itself, not its value, so whoever
    // reads it later sees the latest value.
    val uiState = viewModel.uiState.collectAsState()
    val selectedCategory = viewModel.selectedCategory.collectAsState()
    val materialCategories = viewModel.materialCategories.collectAsState()
    // Starts as false until the first value of isLoggedIn arrives, so a logged-in user counts as
    // logged out for that moment.
    val isLoggedIn = userManager.isLoggedIn.collectAsState(initial = false)
    // A StateFlow held outside this screen, collected here so the unread badge follows it.
    val hasUnreadMessageNotification = MessageUnreadState.hasUnread.collectAsState()

    // Each requesting flag marks a system permission prompt in progress; the matching permission
    // state's result callback below sets it back to false.
    val cameraPermissionRequesting = remember { mutableStateOf(false) }
    val showCameraPermissionDialog = remember { mutableStateOf(false) }
    val storagePermissionRequesting = remember { mutableStateOf(false) }
    val showStoragePermissionDialog = remember { mutableStateOf(false) }
    val showMaterialPicker = remember { mutableStateOf(false) }
    val showSidebar = remember { mutableStateOf(false) }
    val showLoginDialog = remember { mutableStateOf(false) }
    val showExampleView = remember { mutableStateOf(false) }
    val showCloseExampleConfirm = remember { mutableStateOf(false) }
    val exampleImageEnabled = remember { mutableStateOf(false) }
    val isFlashEnabled = remember { mutableStateOf(false) }
    // Zoom starts at 1, meaning no magnification. The state is held here and passed on together
    // with cameraManager.
    val zoomFactor = remember { mutableStateOf(1f) }
    // The defaults stand until the fetch below replaces them, so the share sheet always has a
    // config to show.
    val shareConfig = remember { mutableStateOf(ShareConfigResolved.defaults()) }
    val showShareSheet = remember { mutableStateOf(false) }

    // The callback runs with the result of a request, granted or not, which ends the requesting
    // phase; the storage state below works the same way.
    val cameraPermissionState = rememberMultiplePermissionsState(listOf(Manifest.permission.CAMERA)) {
        cameraPermissionRequesting.value = false
    }
    val storagePermissionState = rememberMultiplePermissionsState(listOf(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        storagePermissionRequesting.value = false
    }
    // One PreviewView and one CameraManager live as long as the screen does; the manager binds the
    // camera into this view.
    val previewView = remember { PreviewView(context) }
    val cameraManager = remember { CameraManager(context) }
    // A single background thread for capture work, shut down with the screen below.
    val captureExecutor = remember { Executors.newSingleThreadExecutor() }
    // A picked picture goes straight to recognition; a null bitmap, such as one from a cancelled
    // pick, does nothing.
    val pickImage = rememberImagePicker { bitmap ->
        if (bitmap != null) viewModel.recognizeImage(bitmap)
    }

    // On leaving the screen, the camera is unbound and the executor shut down. shutdown stops new
    // work but lets already queued tasks finish.
    DisposableEffect(Unit) {
        onDispose {
            cameraManager.unbind()
            captureExecutor.shutdown()
        }
    }
    // The preview binds once the permission is there, with the capture settings of Settings.
    LaunchedEffect(cameraPermissionState.allPermissionsGranted) {
        // Binding is skipped while permission is missing; granting it later changes the key and
        // runs this effect again. Quality and sound are read only at bind time.
        if (cameraPermissionState.allPermissionsGranted) {
            cameraManager.bind(
                lifecycleOwner, previewView,
                appSettingsManager.getImageQuality().quality, appSettingsManager.getCameraSound()
            )
        }
    }
    // Each emitted value both records the setting and shows or hides the sample, so a new emission
    // with the setting on shows a sample that was closed earlier.
    LaunchedEffect(Unit) {
        appSettingsManager.exampleImageEnabled.collect {
            exampleImageEnabled.value = it
            showExampleView.value = it
        }
    }
    // Fetched once, when the screen enters composition.
    LaunchedEffect(Unit) {
        shareConfig.value = ShareConfigRepository().getShareConfig()
    }
    // Back on the home screen: the materials may have changed, and so may the messages.
    DisposableEffect(lifecycleOwner) {
        // Adding the observer to a lifecycle that is already resumed delivers ON_RESUME at once,
        // so this also runs when the screen first appears.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshMaterialCategoriesIfUpdated()
                viewModel.autoRefreshMaterialCategoriesIfNeeded()
                // isLoggedIn is passed as the State object, so the refresh can read the login
                // status current at this resume.
                refreshMessageUnreadBadge(coroutineScope, feedbackRepository, notificationRepository, messageReadStore, isLoggedIn)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removed on dispose or when lifecycleOwner changes, so an old observer no longer calls
        // into this screen.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The preview starts 68 dp below the status bar inset; every other argument is either a
    // callback or one of the objects and states created above.
    val content = CameraScreenContent(
        cameraPreviewTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 68.dp,
        cameraPermissionState = cameraPermissionState,
        cameraManager = cameraManager,
        onNavigateToSettings = onSettingsClick,
        onNavigateToFormHistory = onFormsClick,
        onNavigateToFeedback = onFeedbackClick,
        onNavigateToTutorial = onTutorialClick,
        coroutineScope = coroutineScope,
        feedbackRepository = feedbackRepository,
        notificationRepository = notificationRepository,
        messageReadStore = messageReadStore,
        isLoggedIn = isLoggedIn,
        onNavigateToMessageNotifications = onMessagesClick,
        onNavigateToMembership = onMemberClick,
        userManager = userManager,
        onLogout = onLoginClick,
        onNavigateToLogin = onLoginClickAction,
        zoomFactor = zoomFactor,
        previewView = previewView,
        cameraPermissionRequesting = cameraPermissionRequesting,
        showCameraPermissionDialog = showCameraPermissionDialog,
        showMaterialPicker = showMaterialPicker,
        showSidebar = showSidebar,
        hasUnreadMessageNotification = hasUnreadMessageNotification,
        isFlashEnabled = isFlashEnabled,
        selectedCategory = selectedCategory,
        materialCategories = materialCategories,
        pickImage = pickImage,
        storagePermissionState = storagePermissionState,
        uiState = uiState,
        captureExecutor = captureExecutor,
        viewRoot = LocalView.current,
        viewModel = viewModel,
        context = context,
        onNavigateToHistory = onHistoryClick,
        storagePermissionRequesting = storagePermissionRequesting,
        showStoragePermissionDialog = showStoragePermissionDialog,
        showLoginDialog = showLoginDialog,
        showExampleView = showExampleView,
        showCloseExampleConfirm = showCloseExampleConfirm,
        appSettingsManager = appSettingsManager,
        exampleImageEnabled = exampleImageEnabled,
        shareConfig = shareConfig,
        showShareSheet = showShareSheet
    )
    // with(content) makes the content object a receiver, so its invoke is called with both it and
    // the BoxWithConstraints scope available.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.White)) {
        with(content) { invoke() }
    }

    val state = uiState.value
    // The result screen shows while a recognition result exists. clearRecognitionResult is its way
    // out and removes it on the next composition.
    if (state.recognitionResult != null) {
        // materialName and materialUnit come from the same selected category passed as category,
        // and are null when none is selected.
        RecognitionResultScreen(
            result = state.recognitionResult,
            image = state.capturedImage,
            onDismiss = viewModel::clearRecognitionResult,
            sourceImageUrl = state.lastUploadedImageUrl,
            category = selectedCategory.value,
            materialName = selectedCategory.value?.name,
            materialUnit = selectedCategory.value?.unit,
            isLoading = state.isLoading,
            pendingRegionBox = state.pendingRegionBox,
            onPendingRegionBoxConsumed = viewModel::consumePendingRegionBox,
            onDotsChanged = viewModel::updateRecognitionResult,
            onCropRecognized = viewModel::applyCroppedRecognition,
            onReRecognize = viewModel::reRecognizeWithMaterial,
            onOpenManualRecord = viewModel::openManualCountRecord
        )
    }
    // Selections go to the view model. In this file, only onDismiss clears showMaterialPicker, so
    // selecting does not by itself close the picker.
    if (showMaterialPicker.value) {
        MaterialTypePicker(
            categories = materialCategories.value,
            selectedCategoryId = selectedCategory.value?.id,
            onDismiss = { showMaterialPicker.value = false },
            onSelect = viewModel::selectCategory,
            onToggleFavorite = viewModel::toggleFavorite,
            onFeedbackRequested = onFeedbackClick
        )
    }
    if (showShareSheet.value) {
        // The sheet shows the current config, defaults included, and its dismiss callback clears
        // the flag.
        ShareAppSheet(shareConfig.value) { showShareSheet.value = false }
    }

    // Confirm closes this dialog, marks the camera request as running and opens the system prompt.
    // The flag stays true until the permission callback above resets it.
    if (showCameraPermissionDialog.value) {
        CameraPromptDialog(
            title = "需要相机权限",
            text = "拍照计数需要使用相机，请允许访问相机。",
            confirmText = "去授权",
            onConfirm = {
                showCameraPermissionDialog.value = false
                cameraPermissionRequesting.value = true
                cameraPermissionState.launchMultiplePermissionRequest()
            },
            onDismiss = { showCameraPermissionDialog.value = false }
        )
    }
    if (showStoragePermissionDialog.value) {
        // The same sequence as the camera dialog, applied to the storage permission and its own
        // flags.
        CameraPromptDialog(
            title = "需要相册权限",
            text = "从相册选择图片需要读取相册，请允许访问。",
            confirmText = "去授权",
            onConfirm = {
                showStoragePermissionDialog.value = false
                storagePermissionRequesting.value = true
                storagePermissionState.launchMultiplePermissionRequest()
            },
            onDismiss = { showStoragePermissionDialog.value = false }
        )
    }
    if (showLoginDialog.value) {
        // Confirm closes the dialog and then goes to login through onLoginClickAction, the same
        // callback the content receives as onNavigateToLogin.
        CameraPromptDialog(
            title = "请先登录",
            text = "登录后即可拍照识别计数。",
            confirmText = "去登录",
            onConfirm = {
                showLoginDialog.value = false
                onLoginClickAction()
            },
            onDismiss = { showLoginDialog.value = false }
        )
    }
    // Shown while the view model holds a limit message, with only a confirm button. Both that
    // button and a tap outside call dismissRecognitionLimitDialog, and the dialog stays open until
    // that call clears the message.
    uiState.value.recognitionLimitMessage?.let { message ->
        CameraPromptDialog(
            title = "提示",
            text = message,
            confirmText = "知道了",
            onConfirm = viewModel::dismissRecognitionLimitDialog,
            onDismiss = viewModel::dismissRecognitionLimitDialog,
            dismissText = null
        )
    }
}
