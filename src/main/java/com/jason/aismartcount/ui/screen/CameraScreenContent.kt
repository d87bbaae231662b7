package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jason.aismartcount.data.manager.AppSettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns no state of its own. It only writes the three flags passed in by the caller and saves
 * through the given scope, so that scope must still be active when confirm is tapped, or the save
 * never runs.
 */
class CameraScreenContent(
    private val coroutineScope: CoroutineScope,
    private val appSettingsManager: AppSettingsManager,
    private val showCloseExampleConfirm: MutableState<Boolean>,
    private val showExampleView: MutableState<Boolean>,
    private val exampleImageEnabled: MutableState<Boolean>
) {
    /**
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
                    
                    // Gap between the title and the message; each text keeps its own 20dp side
                    // padding inside the white panel.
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
                        // Cancel leaves showExampleView, exampleImageEnabled and the saved
                        // settings untouched. Both buttons use weight 1f, so they split the row
                        // width left after the 0.5dp divider equally.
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
                                // By the time this runs, both flags are already false, so the
                                // example stays hidden for this session even if the save is
                                // cancelled with the scope or throws. The message promises it can
                                // be turned back on in settings, so this call must be what
                                // persists the change.
                                appSettingsManager.closeExampleSettings()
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
                        // Confirm clears the dialog flag and both example flags before the save is
                        // launched, so the dialog and the example image disappear in the same
                        // recomposition.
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
}
