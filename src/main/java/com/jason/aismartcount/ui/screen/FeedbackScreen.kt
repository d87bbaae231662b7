/*
 * Shows the feedback screen. It builds a FeedbackViewModel over a FeedbackRepository and
 * UserManager, watches its UI state, and places the embedded feedback form inside a Scaffold with
 * a top bar and a snackbar host. Images reach the view model from two sources, the gallery picker
 * and a camera preview launcher. Both are offered in a bottom sheet controlled by a local boolean.
 * Errors in the state appear as a long snackbar and are then cleared through the view model. The
 * screen closes through onDismiss, either at once or after an 800 ms delay.
 */
package com.jason.aismartcount.ui.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.ui.utils.rememberImagePicker
import com.jason.aismartcount.ui.viewmodel.FeedbackViewModel
import com.jason.aismartcount.ui.viewmodel.FeedbackViewModelFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 意见反馈页面。
 *
 * @param onDismiss 关闭反馈页的回调
 * @param onNavigateToCustomerService 点击「我的客服」时的跳转回调
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackScreen(
    onDismiss: () -> Unit,
    onNavigateToCustomerService: () -> Unit
) {
    val context = LocalContext.current
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // factory built here on each recomposition only matters the first time the view model is
    // created.
    val viewModel: FeedbackViewModel = viewModel(
        factory = FeedbackViewModelFactory(
            FeedbackRepository(UserManager(context))
        )
    )
    // collectAsState without an initial value works on a StateFlow, and every new state it emits
    // recomposes the screen, including the error effect below.
    val uiState by viewModel.uiState.collectAsState()
    // The host is remembered so that queued or visible snackbars survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope is bound to the composition, so a pending delayed close is cancelled if the
    // screen leaves composition before it fires.
    val coroutineScope = rememberCoroutineScope()

    // 图片来源选择菜单是否显示
    var showImageSourceDialog by remember { mutableStateOf(false) }

    // 相册选图
    val pickImageFromGallery = rememberImagePicker { bitmap ->
        if (bitmap != null) viewModel.addImage(bitmap)
    }
    // 拍照
    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview(),
        onResult = { bitmap ->
            if (bitmap != null) viewModel.addImage(bitmap)
        }
    )

    // 错误通知
    LaunchedEffect(uiState.error) {
        // The effect restarts whenever the error value changes. A new error while one is showing
        // cancels the old run, so its clearError call is skipped and the newer message is shown
        // instead.
        uiState.error?.let {
            // showSnackbar suspends until the snackbar is dismissed or its long duration runs out,
            // so clearError below only runs after the message is gone.
            snackbarHostState.showSnackbar(
                message = it,
                duration = SnackbarDuration.Long
            )
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("意见反馈", color = BrandDark, fontSize = 16.sp, fontWeight = FontWeight.Medium) },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        // The back arrow calls onDismiss directly, with no delay, unlike the
                        // form's onClose path.
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "返回上一级",
                            tint = BrandDark
                        )
                    }
                },
                actions = {},
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.White
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color(0xFFF5F5F5)
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A successful submit dismisses at once, while onClose goes through the delayed path
            // below.
            FeedbackViewEmbed(
                modifier = Modifier.fillMaxSize(),
                onClose = {
                    coroutineScope.launch {
                        // For example, a close requested at time t calls onDismiss at about t+800
                        // ms, unless the scope is cancelled first.
                        delay(800)
                        onDismiss()
                    }
                },
                onShowImageSourceDialog = { showImageSourceDialog = true },
                onNavigateToCustomerService = onNavigateToCustomerService,
                onSubmitSuccess = onDismiss
            )
        }
    }

    // 图片来源选择菜单（拍摄照片 / 从相册选择 / 取消）
    if (showImageSourceDialog) {
        // The sheet exists only while the flag is true. Swiping it away or tapping outside resets
        // the flag through onDismissRequest. The transparent container lets the rounded options
        // card and the Cancel button show as separate blocks.
        ModalBottomSheet(
            onDismissRequest = { showImageSourceDialog = false },
            containerColor = Color.Transparent
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 10.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The semi-transparent white card groups the two image sources above the separate
                // Cancel button.
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(alpha = 0.9f)
                ) {
                    // ✨ 统一选项列表：拍摄照片列在「从相册选择」的上方
                    Column {
                        // The flag is reset before launching so the sheet closes behind the
                        // camera. TakePicturePreview takes no input, hence null, and a cancelled
                        // capture returns a null bitmap, which onResult ignores.
                        TextButton(
                            onClick = {
                                showImageSourceDialog = false
                                takePictureLauncher.launch(null)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                        ) {
                            Text("拍摄照片", fontSize = 16.sp, color = BrandDark)
                        }
                        // The gallery picker is started the same way, after hiding the sheet. Its
                        // callback adds only non-null bitmaps to the view model.
                        TextButton(
                            onClick = {
                                showImageSourceDialog = false
                                pickImageFromGallery()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                        ) {
                            Text("从相册选择", fontSize = 16.sp, color = BrandDark)
                        }
                    }
                }
                // The gap separates the options card from the Cancel button.
                Spacer(modifier = Modifier.height(8.dp))
                // 取消按钮
                Button(
                    onClick = { showImageSourceDialog = false },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                    )
                ) {
                    // Cancel only hides the sheet and starts no picker. Its grey label sets it
                    // apart from the two source options.
                    Text("取 消", fontSize = 16.sp, color = Color(0xFF979E9C))
                }
                // Bottom space keeps the Cancel button off the lower edge of the sheet.
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}
