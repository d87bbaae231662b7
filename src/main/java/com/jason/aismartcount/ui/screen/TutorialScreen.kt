/*
 * Renders a static, scrollable help page. The top bar takes its back control from
 * DismissIconContent, followed by one white rounded card for each entry of tutorialSteps. Each
 * card is numbered from 1 and shows the step's title above its explanation. The page holds no
 * state apart from the scroll position, and onNavigateBack is its only way out.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The steps of the app's own screens, in the order a count goes through them. */
private val tutorialSteps = listOf(
    "拍照或从相册选择图片" to "在首页点击「拍照」，或点击「相册」从相册选择图片。",
    "选择材料" to "在首页选择要识别的材料类别，可在「全部」中把常用的材料加入「常用」。",
    "查看识别结果" to "识别完成后查看计数与标记，可显示或隐藏标记，并手动修正后保存。",
    "历史与表单" to "在「识别历史」中查看记录，生成表单，导出图片或分享。"
)

/** 使用教程：按步骤说明如何完成一次点数。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TutorialScreen(onNavigateBack: () -> Unit) {
    // The content column applies the Scaffold's paddingValues first, which keeps the list clear of
    // the top bar. It then applies verticalScroll, and finally its own 16 dp padding, so that
    // margin scrolls along with the cards.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("使用教程", fontSize = 16.sp, fontWeight = FontWeight.Medium) },
                navigationIcon = { DismissIconContent(onNavigateBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        },
        containerColor = Color(0xFFF5F5F5)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each pair is destructured into a title and a body text. The index starts at zero, so
            // the first card's badge reads 1. Adding or reordering entries in tutorialSteps
            // renumbers the cards without further changes.
            tutorialSteps.forEachIndexed { index, (title, text) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .padding(16.dp)
                ) {
                    // The badge is a fixed 28 dp circle that is clipped before its background is
                    // drawn, so the colour fills only the circle and not its square bounds.
                    Box(
                        modifier = Modifier.size(28.dp).clip(CircleShape).background(Color(0xFF667EEA)),
                        contentAlignment = Alignment.Center
                    ) { Text("${index + 1}", color = Color.White, fontWeight = FontWeight.Bold) }
                    Spacer(modifier = Modifier.width(12.dp))
                    // The row measures this column against the width left after the badge and
                    // spacer, so long explanations wrap under the title instead of running off the
                    // card.
                    Column {
                        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF111827))
                        Text(text, fontSize = 14.sp, color = Color(0xFF6B7280))
                    }
                }
            }
        }
    }
}
