/*
 * Shows a fixed notice screen with a back-arrow top bar and one centered gray message; it keeps no
 * state, and its only action is the back button, which calls onNavigateBack.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 微信客服（从意见反馈的「我的客服」进入）。应用未配置客服联系方式，只说明可用的途径。 */
@Composable
fun CustomerServiceWeChatScreen(onNavigateBack: () -> Unit) {
    // The Scaffold passes its inner padding to the Box so the notice sits below the top bar, and
    // the Box then adds its own 24dp margin.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("微信客服", fontSize = 16.sp, fontWeight = FontWeight.Medium) },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") } },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
            // The line break splits the notice into two centered lines, and the text sends users
            // to the feedback flow instead of giving a contact.
            Text(
                "暂未提供微信客服联系方式。\n请通过意见反馈描述您的问题，客服回复会显示在「消息通知」中。",
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
