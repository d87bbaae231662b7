/*
 * Draws the leave-confirmation card for the recognition result screen and routes its two choices.
 * One choice leaves at once; the other saves the edits through saveRecognitionEdit. The class is
 * built with the screen's values and state holders, and composition calls invoke() to draw it. The
 * card is a grey rounded column at 85% width, centred in a full-size box. It has a white text
 * section, a hairline divider and a white row of two equal-weight 44.dp buttons split by a
 * vertical divider. On save, the current style, masks and region box are taken at the click and
 * passed with every state holder to saveRecognitionEdit.
 */
package com.jason.aismartcount.ui.screen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jason.aismartcount.data.manager.RegionPreselectionMode
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.APIRecognitionResult
import com.jason.aismartcount.data.model.AnnotationStyle
import com.jason.aismartcount.data.model.Dot
import com.jason.aismartcount.data.model.ManualCountLabel
import com.jason.aismartcount.data.model.MaskPath
import com.jason.aismartcount.data.model.RegionBox
import com.jason.aismartcount.data.model.toDisplayStyle
import com.jason.aismartcount.data.repository.RecognitionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Content of the exit confirmation dialog. It holds the screen's own state holders rather than
 * copies of their values, so the save path reads and writes the same MutableState instances the
 * screen shows. Both buttons set showExitConfirmation to false first. That closes the dialog at
 * once, even while a save is still running.
 */
internal class RecognitionResultExitConfirmation(
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val recordId: String?,
    private val result: APIRecognitionResult?,
    private val sourceImageUrl: String?,
    private val userManager: UserManager,
    private val recognitionRepository: RecognitionRepository,
    private val image: Bitmap?,
    private val isManualCount: Boolean,
    private val visibleDotsForCount: State<List<Dot>>,
    private val manualLabels: MutableState<List<ManualCountLabel>>,
    private val showExitConfirmation: MutableState<Boolean>,
    private val annotationStyle: MutableState<AnnotationStyle>,
    private val isMaskMode: MutableState<Boolean>,
    private val tempMaskPaths: MutableState<List<MaskPath>>,
    private val maskPaths: MutableState<List<MaskPath>>,
    private val regionPreselectionMode: MutableState<RegionPreselectionMode>,
    private val regionBox: MutableState<RegionBox?>,
    private val dots: MutableState<List<Dot>>,
    private val initialRegionBox: MutableState<RegionBox?>,
    private val hasUnsavedChanges: MutableState<Boolean>,
    private val hasStyleEdits: MutableState<Boolean>,
    private val saveErrorMessage: MutableState<String?>,
    private val showSaveErrorSnackbar: MutableState<Boolean>,
) {
    /** 离开确认弹窗内容 */
    @Composable
    operator fun invoke() {
        // 居中容器
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // 弹窗内容区
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.85f)
                    .background(Color(0xFFF2F2F7), RoundedCornerShape(14.dp)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 上半部分: 标题和描述信息
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .padding(vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The title is the only text here with a fixed lineHeight of 22.sp.
                    // Both texts get 20.dp of horizontal padding so that wrapped lines
                    // stay clear of the card's rounded edges.
                    Text(
                        text = "离开确认",
                        color = Color.Black,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp,
                        modifier = Modifier.padding(horizontal = 20.dp)
                    )
                    // An 8.dp gap between the title and the message. Together with the section's
                    // 20.dp vertical padding, it sets the white section's height around the two
                    // texts.
                    Spacer(modifier = Modifier.height(8.dp))
                    // This message sits in the white upper section. That section has its
                    // own 14.dp rounded background, drawn over the grey F2F2F7 card, and
                    // is kept apart from the buttons by the thin divider below.
                    Text(
                        text = "您已编辑识别结果，是否保存修改？",
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 20.dp)
                    )
                }

                // 分割线
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = Color.Gray.copy(alpha = 0.2f)
                )

                // 下半部分: 两个并排按钮
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(14.dp))
                ) {
                    // 仅离开 - 左边
                    TextButton(
                        onClick = {
                            showExitConfirmation.value = false
                            onDismiss()
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = Color(0xFFFF3B30)
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // "Leave only" calls onDismiss directly and never calls
                        // saveRecognitionEdit, so edits since the last save are not written.
                        Text("仅离开", fontSize = 15.sp)
                    }

                    // 分割线
                    VerticalDivider(
                        modifier = Modifier
                            .height(44.dp),
                        thickness = 0.5.dp,
                        color = Color.Gray.copy(alpha = 0.2f)
                    )

                    // 保存并离开 - 右边
                    TextButton(
                        onClick = {
                            showExitConfirmation.value = false
                            // 保存修改后离开，在IO线程中执行
                            val currentStyle = annotationStyle.value.toDisplayStyle(true)
                            val currentMasks = if (isMaskMode.value) tempMaskPaths.value else maskPaths.value
                            val currentRegionBox = if (regionPreselectionMode.value != RegionPreselectionMode.OFF) regionBox.value else null

                            scope.launch(Dispatchers.IO) {
                                // The values to save are read here on the click, before
                                // the coroutine starts, so edits made after the tap don't
                                // change what gets saved. Masks come from tempMaskPaths
                                // while mask mode is on and from maskPaths otherwise. The
                                // region box is sent only when region preselection is not
                                // OFF; otherwise null is passed. The dialog is already
                                // hidden at this point, and onDismiss is not called
                                // directly: it goes in as its own onDismiss, so leaving the screen is
                                // up to saveRecognitionEdit. The work runs on Dispatchers.IO,
                                // but it is launched in the same scope that was passed in.
                                saveRecognitionEdit(
                                    context = context,
                                    recordId = recordId,
                                    result = result,
                                    sourceImageUrl = sourceImageUrl,
                                    maskPathsToSave = currentMasks,
                                    regionBoxToSave = currentRegionBox,
                                    styleToSave = currentStyle,
                                    userManager = userManager,
                                    recognitionRepository = recognitionRepository,
                                    image = image,
                                    isManualCount = isManualCount,
                                    scope = scope,
                                    dots = dots,
                                    initialRegionBox = initialRegionBox,
                                    hasUnsavedChanges = hasUnsavedChanges,
                                    hasStyleEdits = hasStyleEdits,
                                    isMaskMode = isMaskMode,
                                    tempMaskPaths = tempMaskPaths,
                                    maskPaths = maskPaths,
                                    regionPreselectionMode = regionPreselectionMode,
                                    regionBox = regionBox,
                                    visibleDotsForCount = visibleDotsForCount,
                                    annotationStyle = annotationStyle,
                                    manualLabels = manualLabels,
                                    onDismiss = onDismiss,
                                    saveErrorMessage = saveErrorMessage,
                                    showSaveErrorSnackbar = showSaveErrorSnackbar
                                )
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
                        // The only way this button leaves the screen is the onDismiss
                        // callback handed to saveRecognitionEdit.
                        Text("保存", fontSize = 15.sp)
                    }
                }
            }
        }
    }

}
