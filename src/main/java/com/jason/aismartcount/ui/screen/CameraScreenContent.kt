/*
 * Draws the camera home screen: a 3:4 camera preview or a tap-to-request placeholder, a top bar
 * with menu and flash buttons, and a bottom panel with the material selector, gallery, capture and
 * history buttons and an optional example image. Layered on top are the zoom label, loading and
 * error overlays, a close-example confirmation and the sidebar. Almost all state is passed in by
 * the caller as State or MutableState, and this code mostly writes flags that the caller reads to
 * open dialogs, pickers and sheets. Taps go through private handlers that check camera permission,
 * loading and login, in that order of priority, before calling the camera manager or the view
 * model.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.os.Build
import android.view.View
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.google.accompanist.permissions.MultiplePermissionsState
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.MaterialCategory
import com.jason.aismartcount.data.model.ShareConfigResolved
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.NotificationRepository
import com.jason.aismartcount.ui.camera.CameraManager
import com.jason.aismartcount.ui.components.Sidebar
import com.jason.aismartcount.ui.viewmodel.CameraUiState
import com.jason.aismartcount.ui.viewmodel.CameraViewModel
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds every dependency and state holder the screen needs, so the composables below take no
 * parameters. Each MutableState belongs to the caller and outlives this object; writing one here
 * is how this screen asks the caller to show a dialog, the sidebar or the share sheet.
 */
class CameraScreenContent(
    private val cameraPreviewTopPadding: Dp,
    private val cameraPermissionState: MultiplePermissionsState,
    private val cameraManager: CameraManager,
    private val onNavigateToSettings: () -> Unit,
    private val onNavigateToFormHistory: () -> Unit,
    private val onNavigateToFeedback: () -> Unit,
    private val onNavigateToTutorial: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val feedbackRepository: FeedbackRepository,
    private val notificationRepository: NotificationRepository,
    private val messageReadStore: MessageReadStore,
    private val isLoggedIn: State<Boolean>,
    private val onNavigateToMessageNotifications: () -> Unit,
    private val onNavigateToMembership: () -> Unit,
    private val userManager: UserManager,
    private val onLogout: () -> Unit,
    private val onNavigateToLogin: () -> Unit,
    private val zoomFactor: MutableState<Float>,
    private val previewView: PreviewView,
    private val cameraPermissionRequesting: MutableState<Boolean>,
    private val showCameraPermissionDialog: MutableState<Boolean>,
    private val showMaterialPicker: MutableState<Boolean>,
    private val showSidebar: MutableState<Boolean>,
    private val hasUnreadMessageNotification: State<Boolean>,
    private val isFlashEnabled: MutableState<Boolean>,
    private val selectedCategory: State<MaterialCategory?>,
    private val materialCategories: State<List<MaterialCategory>>,
    private val pickImage: () -> Unit,
    private val storagePermissionState: MultiplePermissionsState,
    private val uiState: State<CameraUiState>,
    private val captureExecutor: ExecutorService,
    private val viewRoot: View,
    private val viewModel: CameraViewModel,
    private val context: Context,
    private val onNavigateToHistory: () -> Unit,
    private val storagePermissionRequesting: MutableState<Boolean>,
    private val showStoragePermissionDialog: MutableState<Boolean>,
    private val showLoginDialog: MutableState<Boolean>,
    private val showExampleView: MutableState<Boolean>,
    private val showCloseExampleConfirm: MutableState<Boolean>,
    private val appSettingsManager: AppSettingsManager,
    private val exampleImageEnabled: MutableState<Boolean>,
    private val shareConfig: MutableState<ShareConfigResolved>,
    private val showShareSheet: MutableState<Boolean>,
) {
    /**
     * Owns no state of its own. It only writes the three flags passed in by the caller and saves
     * through the given scope, so that scope must still be active when confirm is tapped, or the save
     * never runs.
     *
     * Centred confirmation dialog. Both buttons close it by setting showCloseExampleConfirm to
     * false; only confirm changes the example flags and the saved settings.
     */
    @Composable
    fun Content() {
        // 全屏弹窗
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // 弹窗内容
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.85f) // 适中宽度
                    .background(Color(0xFFF2F2F7), RoundedCornerShape(14.dp)), // 浅灰色背景
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 上部分 - 标题和内容区域
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .padding(vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 标题
                    Text(
                        text = "关闭示例图",
                        modifier = Modifier.padding(horizontal = 20.dp),
                        color = Color.Black,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp
                    )
                    
                    // Fixed 8dp gap between title and explanation; the outer column adds no
                    // spacing of its own.
                    Spacer(modifier = Modifier.height(8.dp))
                    
                    // 说明文本
                    Text(
                        text = "关闭后，首页将不再显示示例图。你可以在系统设置中重新开启。",
                        modifier = Modifier.padding(horizontal = 20.dp),
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center
                    )
                }
                
                // 分隔线
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = Color.Gray.copy(alpha = 0.2f)
                )
                
                // 底部按钮区域
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(14.dp)),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // 取消按钮
                    TextButton(
                        onClick = { 
                            // 关闭弹窗
                            showCloseExampleConfirm.value = false
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Color(0xFF007AFF)
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // Cancel only clears showCloseExampleConfirm, so the example image and the
                        // saved setting stay as they were.
                        Text(
                            text = "取消",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Normal
                        )
                    }
                    
                    // 分隔线
                    VerticalDivider(
                        modifier = Modifier.height(44.dp),
                        thickness = 0.5.dp,
                        color = Color.Gray.copy(alpha = 0.2f)
                    )
                    
                    // 确定按钮
                    TextButton(
                        onClick = { 
                            showCloseExampleConfirm.value = false
                            // 先立即隐藏示例图
                            showExampleView.value = false
                            exampleImageEnabled.value = false
                            // 然后在协程中保存设置
                            coroutineScope.launch {
                                // The in-memory flags were already cleared above, so the example
                                // disappears at once even if this save is slow or never completes;
                                // only this call changes the stored setting.
                                appSettingsManager.setExampleImageEnabled(false)
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Color(0xFF007AFF)
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(
                            text = "确定",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }

    // Must be called with a BoxWithConstraintsScope receiver, because the layout reads maxWidth
    // and places every layer with align. Children are added in order, so each later block draws
    // over the earlier ones: preview, top bar, bottom panel, zoom label, loading overlay, error
    // box, sidebar scrim and sidebar.
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // 计算 3:4 比例的预览高度（基于实际宽度）
        // 3:4 比例意味着：宽度/高度 = 3/4，所以高度 = 宽度 * 4/3
        // 注意：使用 maxWidth 而不是 screenWidth，因为 BoxWithConstraints 是基于可用宽度
        val previewWidth = maxWidth
        // Worked example: a maxWidth of 360dp gives previewHeight = 360dp × 4/3 = 480dp.
        val previewHeight = previewWidth * (4f / 3f)  // 3:4 比例：高度 = 宽度 * 4/3
        // With a top padding of 56dp and a width of 360dp this is 536dp. The bottom panel is
        // padded down by exactly this amount so it begins where the preview ends, so it must stay
        // in step with the aspectRatio(0.75f) below.
        val previewTotalHeight = cameraPreviewTopPadding + previewHeight

        // 上：3:4 比例预览区域
        if (cameraPermissionState.allPermissionsGranted) {
            // fillMaxWidth plus aspectRatio(0.75f) makes the preview exactly as tall as
            // previewHeight, which keeps it in line with the bottom panel's top padding.
            val previewModifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = cameraPreviewTopPadding)
                .fillMaxWidth()
                .aspectRatio(0.75f) // 3:4 比例 (宽度/高度 = 3/4)
                .background(Color.Black)
            // The gesture is attached to this box, so pinches only zoom when they start inside the
            // preview area.
            Box(
                modifier = previewModifier
                    // 在预览区域添加双指缩放手势
                    .pointerInput(Unit) {
                        // pointerInput is keyed on Unit, so this handler is installed once and is
                        // not restarted on recomposition. Each pinch step zooms the camera, and
                        // the factor shown is the ratio the camera applied.
                        detectCameraZoom(cameraManager, zoomFactor)
                    }
            ) {
                // The factory returns the same PreviewView the caller created, so that one view is
                // placed in the hierarchy instead of a new one each time.
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier.fillMaxSize()
                )
            }
        } else {
            // Without camera permission the placeholder fills the whole box, not just the 3:4
            // area. The top bar and bottom panel then draw over its top and bottom.
            val placeholderModifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF667EEA).copy(alpha = 0.1f),
                            Color(0xFF764BA2).copy(alpha = 0.1f)
                        )
                    )
                )
            // Centres the icon and prompt within the visible space left between the top bar and
            // the bottom panel.
            Box(modifier = placeholderModifier, contentAlignment = Alignment.Center) {
                // Only the icon-and-text column is clickable, not the whole gradient area.
                Column(
                    modifier = Modifier.clickable {
                        // The requesting flag is reset before the dialog flag is set. The gallery
                        // button and the capture and example handlers follow the same pattern
                        // whenever permission is missing.
                        cameraPermissionRequesting.value = false
                        // Requests the caller's camera-permission dialog instead of asking for
                        // permission directly from here.
                        showCameraPermissionDialog.value = true
                    },
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 80dp gradient circle that frames the camera icon.
                    Box(
                        modifier = Modifier
                            .size(80.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.linearGradient(
                                    colors = listOf(
                                        Color(0xFF667EEA),
                                        Color(0xFF764BA2)
                                    )
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The description is null because the text below already states what the
                        // icon is asking for.
                        Icon(
                            imageVector = Icons.Default.CameraAlt,
                            contentDescription = null,
                            modifier = Modifier.size(35.dp),
                            tint = Color.White
                        )
                    }
                    // The text tells the user why the preview is empty; tapping it opens the
                    // permission dialog through the click above.
                    Text(
                        text = "需要相机权限",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                }
            }
        }
        // The top bar is aligned to TopCenter of the same box as the preview, so it overlaps the
        // top of the preview, or the placeholder, instead of pushing it down.
        val topBarModifier = Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
        
        // 选择材料打开时背景透明，未打开时有背景色
        val topBarBackgroundModifier = topBarModifier.background(
            if (showMaterialPicker.value) {
                // When the material picker is open the bar is transparent, so whatever the picker
                // draws stays visible behind it.
                Color.Transparent // 选择材料打开时背景透明
            } else {
                // Nearly opaque white keeps the bar's text readable over the live preview.
                Color.White.copy(alpha = 0.95f)
            }
        )
        // The background sits on this outer box while statusBarsPadding sits on the inner row, so
        // the colour extends under the status bar and the buttons stay below it.
        Box(modifier = topBarBackgroundModifier) {
            // SpaceBetween pushes the menu button to the left, the title to the centre and the
            // flash button to the right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(vertical = 12.dp)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 44dp square with 12dp rounded corners; the flash button uses the same size and
                // shape.
                val menuButtonModifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF2F2F7))
                // Opens the sidebar by setting the flag that both the scrim and Sidebar read
                // further down.
                Box(
                    modifier = menuButtonModifier.clickable { showSidebar.value = true },
                    contentAlignment = Alignment.Center
                ) {
                    // The icon and the unread badge share this box, so the badge can be aligned to
                    // its top-end corner.
                    Icon(
                        imageVector = Icons.Default.Menu,
                        contentDescription = "菜单",
                        tint = Color.Black
                    )
                    // 消息未读红点
                    if (hasUnreadMessageNotification.value) {
                        // A 10dp dot placed 5dp in from the button's top-right corner. The white
                        // border is applied before the red fill, which separates the dot from the
                        // grey button behind it.
                        val badgeModifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 5.dp, end = 5.dp)
                            .size(10.dp)
                            .clip(CircleShape)
                            .border(
                                1.5.dp,
                                Color.White,
                                CircleShape
                            )
                            .background(Color.Red)
                        // Shown only while hasUnreadMessageNotification is true; the same value is
                        // also passed to Sidebar as hasUnreadMessages.
                        Box(modifier = badgeModifier)
                    }
                }
                // The title is the middle child of the SpaceBetween row, which places it between
                // the two buttons.
                Text(
                    text = "智能点数",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    ),
                    color = Color.Black
                )
                // A pale yellow background while the flash is on and the standard grey while it is
                // off. Both come from the same isFlashEnabled value as the icon.
                val flashButtonModifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(if (isFlashEnabled.value) 0xFFFFF9C4 else 0xFFF2F2F7))
                // The click goes straight to the camera manager and does not check camera
                // permission or loading state first.
                Box(
                    modifier = flashButtonModifier.clickable {
                        // 切换手电筒状态
                        // The displayed state takes the value toggleFlash returns rather than
                        // flipping the local flag. Icon and background follow what cameraManager
                        // reports.
                        isFlashEnabled.value = cameraManager.toggleFlash()
                    },
                    contentAlignment = Alignment.Center
                ) {
                    // FlashOn in gold while enabled and FlashOff in black otherwise.
                    Icon(
                        imageVector = if (isFlashEnabled.value) Icons.Default.FlashOn else Icons.Default.FlashOff,
                        contentDescription = "闪光灯",
                        tint = if (isFlashEnabled.value) Color(0xFFFFD700) else Color.Black
                    )
                }
            }
        }

        // 下：材料按钮和快门按钮（从预览区域底部开始）
        val bottomModifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = previewTotalHeight)
            .fillMaxSize()
        // The bottom panel is pushed down by previewTotalHeight and then fills the rest of the
        // box, so on short screens it may extend past the bottom edge.
        Box(modifier = bottomModifier) {
            // The background applies only from the end of the preview downward, so the preview
            // itself is never tinted.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White.copy(alpha = 0.95f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 材料类型按钮区域
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp, bottom = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The value is read once into a local so the null check and the call below use
                    // the same value.
                    val category = selectedCategory.value
                    // Three cases follow: a selected category shows its selector, no selection
                    // with a non-empty list shows a placeholder, and an empty list shows a loading
                    // message.
                    if (category != null) {
                        // Every selector button opens the material picker by setting the flag that
                        // also makes the top bar transparent.
                        MaterialTypeSelectorButton(
                            category = category,
                            onClick = {
                                showMaterialPicker.value = true
                            }
                        )
                    } else {
                        // 如果没有选中的类别，显示占位按钮
                        if (materialCategories.value.isNotEmpty()) {
                            // Categories are loaded but none is selected yet, so this still lets
                            // the user open the picker.
                            MaterialTypeSelectorPlaceholderButton(
                                onClick = {
                                    showMaterialPicker.value = true
                                }
                            )
                        } else {
                            // Shown only while the category list is empty, so this text also stays
                            // on screen if loading yields no categories.
                            Text(
                                text = "加载材料中...",
                                color = Color.Gray,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                
                // 底部控制区域
                val controlRowModifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .padding(top = 10.dp, bottom = 6.dp)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                // The three controls are spaced across the width: gallery on the left, capture in
                // the centre, history on the right.
                Row(
                    modifier = controlRowModifier,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 相册 - 根据Android版本动态处理权限
                    // The gallery button is disabled while loading. On Android 13 (TIRAMISU) and
                    // above, the storage permission check is skipped and the picker opens directly.
                    SmallControlButton(
                        icon = Icons.Outlined.Collections,
                        label = "相册",
                        enabled = !uiState.value.isLoading,
                        onClick = {
                            val hasStoragePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // Android 13+ 不检查存储权限
                                true
                            } else {
                                // 老版本使用存储权限
                                storagePermissionState.allPermissionsGranted
                            }
                            
                            if (hasStoragePermission) {
                                // pickImage comes from the caller, so the actual picker is
                                // launched outside this class.
                                pickImage()
                            } else {
                                // Same pattern as the camera case: clear requesting, then ask the
                                // caller to show the storage-permission dialog.
                                storagePermissionRequesting.value = false
                                // On Android 13 and above this branch is never reached, because
                                // hasStoragePermission is always true there.
                                showStoragePermissionDialog.value = true
                            }
                        }
                    )
                    // canClick already requires camera permission and no loading, but
                    // onCaptureClick checks both again, together with login, before taking a
                    // photo.
                    CaptureButton(
                        canClick = cameraPermissionState.allPermissionsGranted && !uiState.value.isLoading,
                        onClick = {
                            onCaptureClick(cameraPermissionState, cameraManager, captureExecutor, cameraPermissionRequesting, showCameraPermissionDialog, uiState, isLoggedIn, selectedCategory, showLoginDialog, coroutineScope, viewRoot, viewModel, context)
                        }
                    )
                    // No enabled argument is passed here, and onNavigateToHistory is used directly
                    // without checking loading state.
                    SmallControlButton(
                        icon = Icons.Outlined.History,
                        label = "历史",
                        onClick = onNavigateToHistory
                    )
                }
            }
            
            // 示例视图 - 位于快门按钮区域上方
            val exampleColumnModifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-100).dp) // 使用负偏移量，让它在快门按钮区域上方
                .fillMaxWidth()
            // offset moves only where the column is drawn, not where it is laid out, so the
            // example can overlap the lower part of the preview without shifting the buttons.
            Column(
                modifier = exampleColumnModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // All three parts must hold: the user has not hidden the example, a category is
                // selected, and that category is not manual count. A null category makes the last
                // part false, so manual-count and missing categories never show an example.
                if (showExampleView.value && selectedCategory.value != null && selectedCategory.value?.isManualCount() == false) {
                    // The end and bottom padding keep the example away from the right edge and
                    // from the controls below.
                    val exampleBoxModifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 16.dp, bottom = 16.dp)
                    // CenterEnd places the example against the right-hand side above the controls.
                    Box(
                        modifier = exampleBoxModifier,
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // The non-null assertion relies on the null check just above in the same
                        // condition.
                        MaterialExampleView(
                            exampleImageRes = selectedCategory.value!!.image,
                            onClose = {
                                showCloseExampleConfirm.value = true
                            },
                            onExampleClick = {
                                onExampleClick(cameraPermissionState, viewModel, uiState, isLoggedIn, showLoginDialog, cameraPermissionRequesting, showCameraPermissionDialog, selectedCategory)
                            }
                        )
                    }
                }
            }
        }
        
        // 样例关闭确认弹窗
        if (showCloseExampleConfirm.value) {
            // Back or a tap outside the dialog only clears the confirmation flag, with the same
            // effect as cancel.
            Dialog(
                onDismissRequest = { showCloseExampleConfirm.value = false }
            ) {
                // Corners and colours come from IOSColors, so this dialog's look depends on that
                // palette and not on MaterialTheme.
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = IOSColors.BackgroundPrimary,
                    tonalElevation = 0.dp
                ) {
                    // The 24dp padding around the column also insets the button row, so the
                    // separator lines stop short of the dialog's edges.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp)
                    ) {
                        // Body text
                        Text(
                            text = "是否需要下次不显示样例视图，该设定可在设置中调整",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = 15.sp,
                                lineHeight = 20.sp
                            ),
                            color = IOSColors.Label,
                            modifier = Modifier.padding(bottom = 24.dp)
                        )
                        
                        // Action buttons with divider line
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                                .drawBehind {
                                    // The line width is converted from dp to pixels so it looks
                                    // the same at any density; at density 3, 0.5dp is 1.5px.
                                    val strokeWidth = 0.5.dp.toPx()
                                    // The line is centred half a stroke below the top edge so all
                                    // of it stays inside the row; at 1.5px that gives y = 0.75px.
                                    val y = strokeWidth / 2f
                                    // Draws the top separator across the full width of the button
                                    // row, behind the buttons.
                                    drawLine(
                                        color = IOSColors.Separator,
                                        start = Offset(0f, y),
                                        end = Offset(size.width, y),
                                        strokeWidth = strokeWidth
                                    )
                                }
                        ) {
                            // Left button (Cancel) with right border
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .drawBehind {
                                        // Same 0.5dp width as the row's top line, so the two
                                        // separators match.
                                        val strokeWidth = 0.5.dp.toPx()
                                        // The line is moved half a stroke in from the right edge
                                        // so it is not clipped; a 200px-wide box at 1.5px gives x
                                        // = 199.25.
                                        val x = size.width - (strokeWidth / 2f)
                                        // This vertical line divides cancel from confirm; the
                                        // confirm box draws no border of its own.
                                        drawLine(
                                            color = IOSColors.Separator,
                                            start = Offset(x, 0f),
                                            end = Offset(x, size.height),
                                            strokeWidth = strokeWidth
                                        )
                                    }
                                    .clickable {
                                        // Cancel clears only the dialog flag; the example stays
                                        // visible and the stored setting is left unchanged.
                                        showCloseExampleConfirm.value = false
                                    }
                                    .indication(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = LocalIndication.current
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // Cancel uses the label colour, while confirm below uses the blue
                                // accent.
                                Text(
                                    text = "取消",
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Normal
                                    ),
                                    color = IOSColors.Label
                                )
                            }
                            
                            // Right button (Confirm)
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .clickable {
                                        // 保存设置到本地存储
                                        coroutineScope.launch {
                                            // launch returns at once, so the three flag writes
                                            // below happen in the same click whether or not the
                                            // save has finished.
                                            appSettingsManager.setExampleImageEnabled(false)
                                        }
                                        // Keeps the caller's copy of the setting in step with what
                                        // is being saved.
                                        exampleImageEnabled.value = false
                                        // Hides the example immediately; the condition guarding
                                        // the example view reads this flag.
                                        showExampleView.value = false
                                        // Closing the dialog last means all three states change in
                                        // the same click.
                                        showCloseExampleConfirm.value = false
                                    }
                                    .indication(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = LocalIndication.current
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // Confirm text uses the system blue accent colour.
                                Text(
                                    text = "确定",
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Normal
                                    ),
                                    color = IOSColors.SystemBlue
                                )
                            }
                        }
                    }
                }
            }
        }
        
        // 缩放数值显示 - 位于右方中间
        val currentZoomFactor = zoomFactor.value
        // The label is hidden only when the factor is exactly 1.0f, so a value such as 1.04f still
        // shows and is formatted as "1.0×".
        if (currentZoomFactor != 1.0f) {
            // 检测屏幕方向：横向时缩放数字竖着显示
            val configuration = LocalConfiguration.current
            // Landscape is decided by comparing the configuration's width and height in dp, not by
            // reading the orientation.
            val isLandscape = configuration.screenWidthDp > configuration.screenHeightDp
            // The 100dp bottom padding moves the label up from the vertical centre of the right
            // edge.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 20.dp, bottom = 100.dp) // 右方中间
            ) {
                // 容器：添加深色背景以确保文字在任何背景下都清晰可见
                val horizontalPadding = 9.dp
                // The half-transparent black pill keeps the white text readable over both the
                // preview and the white panel.
                Box(
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                        .padding(horizontal = horizontalPadding, vertical = 6.dp)
                ) {
                    // 文字内容
                    val zoomText = "${String.format("%.1f", currentZoomFactor)}×"
                    // rotate changes only how the text is drawn, not its measured size, so in
                    // landscape the pill still has the width of the unrotated text. "%.1f" rounds
                    // to one decimal using the default locale, so 2.35 shows as 2.4×, or 2,4× in
                    // locales that use a decimal comma.
                    Text(
                        text = zoomText,
                        color = Color.White,
                        modifier = Modifier.rotate(if (isLandscape) 90f else 0f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // 加载/错误
        if (uiState.value.isLoading) {
            // The overlay fills the whole box and is drawn after the preview and controls, so it
            // sits on top of them while loading.
            val loadingModifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(enabled = false) { }
            // Centres the progress card on the full box, not on the preview.
            Box(
                modifier = loadingModifier,
                contentAlignment = Alignment.Center
            ) {
                // A white card gives the spinner a solid backing on top of the dimmed overlay.
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    // The 24dp padding sets the card's size around the spinner.
                    CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                }
            }
        }

        // Error text comes from the view model's state, and each error below is cleared through
        // viewModel.clearError, either directly or after a delay.
        uiState.value.errorMessage?.let { error ->
            // 检查是否是登录相关的错误
            val isLoginError =
                error.contains("登录") || error.contains("请先登录")

            // Any error whose text contains 登录 is treated as a login error and shown as the login
            // dialog instead of as text.
            if (isLoginError) {
                // 显示登录对话框，而不是显示错误文本
                showLoginDialog.value = true
                // Keyed on the error string, so the clear runs once per distinct login error, not
                // on every recomposition.
                LaunchedEffect(error) {
                    // Clearing removes the error, so this branch stops composing while
                    // showLoginDialog stays true.
                    viewModel.clearError()
                }
            } else {
                // 其他错误正常显示
                val errorModifier = Modifier
                    .align(Alignment.Center)
                    .padding(16.dp)
                    .background(
                        Color.Black.copy(alpha = 0.8f),
                        RoundedCornerShape(8.dp)
                    )
                    .padding(16.dp)
                // Drawn in the centre of the whole box, over the preview and any loading overlay.
                Box(
                    modifier = errorModifier,
                    contentAlignment = Alignment.TopStart
                ) {
                    // The raw error message is shown exactly as the view model set it.
                    Text(text = error, color = Color.White)
                    // Keyed on the error text, so a new, different message restarts the 3 s
                    // before it is cleared.
                    LaunchedEffect(error) {
                        // The delayed clear lives in a LaunchedEffect, so it is cancelled if the
                        // error box leaves the composition before the delay ends.
                        clearCameraErrorAfterDelay(viewModel)
                    }
                }
            }
        }

        // 侧边栏
        AnimatedVisibility(
            visible = showSidebar.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Full-screen dim behind the sidebar; tapping it closes the sidebar in the same way as
            // onDismiss.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    .clickable { showSidebar.value = false }
            )
        }
        // Sidebar is composed after the scrim so it draws on top of it. Its visibility and unread
        // dot come from the same states the top bar uses.
        Sidebar(
            isVisible = showSidebar.value,
            onDismiss = { showSidebar.value = false },
            onNavigateToSettings = onNavigateToSettings,
            onNavigateToFormHistory = onNavigateToFormHistory,
            onNavigateToFeedback = onNavigateToFeedback,
            onShowShare = { showShareSheet.value = true },
            shareEnabled = shareConfig.value.enabled,
            onNavigateToTutorial = onNavigateToTutorial,
            onMessagesClick = {
                onMessagesClick(coroutineScope, feedbackRepository, notificationRepository, messageReadStore, isLoggedIn, onNavigateToMessageNotifications)
            },
            hasUnreadMessages = hasUnreadMessageNotification.value,
            onNavigateToMembership = onNavigateToMembership,
            onLogoutClick = {
                onLogoutClick(coroutineScope, userManager, onLogout)
            },
            onNavigateToLogin = onNavigateToLogin,
            userManager = userManager
        )
    }

    // Handles the shutter tap. Permission is checked first, then loading state, then login. A
    // photo is taken only when all three pass, and manual-count categories skip the login check.
    // The parameters have the same names as the class fields and are given those fields by the
    // caller, so inside this method they shadow the properties.
    private fun onCaptureClick(cameraPermissionState: MultiplePermissionsState, cameraManager: CameraManager, captureExecutor: ExecutorService, cameraPermissionRequesting: MutableState<Boolean>, showCameraPermissionDialog: MutableState<Boolean>, uiState: State<CameraUiState>, isLoggedIn: State<Boolean>, selectedCategory: State<MaterialCategory?>, showLoginDialog: MutableState<Boolean>, coroutineScope: CoroutineScope, viewRoot: View, viewModel: CameraViewModel, context: Context) {
        // Missing permission always wins, whether or not loading or login state would also block
        // the shot.
        if (!cameraPermissionState.allPermissionsGranted) {
            // Same reset-then-show pattern as the placeholder tap and the gallery button.
            cameraPermissionRequesting.value = false
            // No photo is taken on this path; the user has to grant permission and tap again.
            showCameraPermissionDialog.value = true
        } else if (!uiState.value.isLoading) {
            // 拍照前检查登录状态，未登录就弹登录框，不拍照
            // 例外：手动计数不需要登录
            val category = selectedCategory.value
            // A null category counts as not manual, so with no selection the login check below
            // still applies.
            val isManualCount = category?.isManualCount() == true
            
            // For example, a logged-out user on a manual-count category goes straight to capture,
            // while on any other category, or with no selection, they get the login dialog.
            if (!isLoggedIn.value && !isManualCount) {
                // The photo is not taken, so once logged in the user must tap again.
                showLoginDialog.value = true
            } else {
                // onCaptured runs on captureExecutor, not the main thread. The work is relaunched
                // on Dispatchers.Main before recognizeCapturedImage touches viewRoot and the view
                // model.
                cameraManager.takePhoto(
                    executor = captureExecutor,
                    onCaptured = { bitmap, _ ->
                        coroutineScope.launch(Dispatchers.Main) {
                            // Runs on the main dispatcher inside coroutineScope, so if that scope
                            // has been cancelled by the time the photo arrives, recognition never
                            // starts.
                            recognizeCapturedImage(
                                bitmap = bitmap,
                                viewRoot = viewRoot,
                                viewModel = viewModel,
                                context = context
                            )
                        }
                    }
                )
            }
        }
    }

    // Handles a tap on the example image. Unlike capture, login is checked before camera
    // permission, and manual count is never an exception, because the example view is only shown
    // for categories that are not manual count.
    private fun onExampleClick(cameraPermissionState: MultiplePermissionsState, viewModel: CameraViewModel, uiState: State<CameraUiState>, isLoggedIn: State<Boolean>, showLoginDialog: MutableState<Boolean>, cameraPermissionRequesting: MutableState<Boolean>, showCameraPermissionDialog: MutableState<Boolean>, selectedCategory: State<MaterialCategory?>) {
        // Nothing happens while loading; there is no message or dialog.
        if (!uiState.value.isLoading) {
            // 检查登录状态，未登录弹登录框
            if (!isLoggedIn.value) {
                // The example is not recognised; the user has to tap it again after logging in.
                showLoginDialog.value = true
            } else if (!cameraPermissionState.allPermissionsGranted) {
                // Reset-then-show, the same as the other missing-permission paths.
                cameraPermissionRequesting.value = false
                // Recognising an example image still requires camera permission, even though no
                // photo is taken.
                showCameraPermissionDialog.value = true
            } else {
                // Passes the category's image to the view model. The non-null assertion relies on
                // the example view only being shown while a category is selected.
                viewModel.recognizeExampleImage(selectedCategory.value!!.image)
            }
        }
    }

    // Called from the sidebar's messages entry; badge refresh and navigation happen in the same
    // tap.
    private fun onMessagesClick(coroutineScope: CoroutineScope, feedbackRepository: FeedbackRepository, notificationRepository: NotificationRepository, messageReadStore: MessageReadStore, isLoggedIn: State<Boolean>, onNavigateToMessageNotifications: () -> Unit) {
        // 进入「消息」页面前刷新未读红点
        refreshMessageUnreadBadge(coroutineScope, feedbackRepository, notificationRepository, messageReadStore, isLoggedIn)
        // Navigation follows as soon as refreshMessageUnreadBadge returns, so this method does not
        // wait for any work that call starts in coroutineScope.
        onNavigateToMessageNotifications()
    }

    // Logs out in the background and then hands control back to the caller through onLogout.
    private fun onLogoutClick(coroutineScope: CoroutineScope, userManager: UserManager, onLogout: () -> Unit) {
        // 退出登录
        coroutineScope.launch(Dispatchers.IO) {
            // Logout runs on Dispatchers.IO inside the given scope; onLogout follows once the
            // session is gone, so the login entry no longer finds the token.
            userManager.logout()
            // onLogout is switched back to the main thread, where navigation callbacks must run.
            // If logout throws, this line is never reached and onLogout is not called.
            withContext(Dispatchers.Main) { onLogout() }
        }
    }
}
