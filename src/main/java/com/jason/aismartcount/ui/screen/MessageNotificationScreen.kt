/*
 * A message list that combines feedback replies and official notifications. The screen builds its
 * ViewModel from a feedback repository, a notification repository and a read-state store, and
 * calls load() when it enters composition. Rendering of the current state goes to
 * MessageNotificationContent, which gets separate callbacks to open a feedback detail or an
 * official notification detail by id. The row, loading, error and empty composables below are
 * public pieces used to draw one entry or a whole-screen state.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.MessageNotificationItem
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.NotificationRepository
import com.jason.aismartcount.ui.viewmodel.MessageNotificationViewModel
import com.jason.aismartcount.ui.viewmodel.MessageNotificationViewModelFactory

/** 消息通知：反馈回复与官方通知合在一个列表，未读带红点，右上角刷新。 */
@Composable
fun MessageNotificationScreen(
    onNavigateBack: () -> Unit,
    onNavigateToFeedbackMessageDetail: (String) -> Unit,
    onNavigateToOfficialNotificationDetail: (String) -> Unit,
) {
    val context = LocalContext.current
    // viewModel() uses the factory only when no ViewModel exists yet for this owner, so the
    // repositories built on later recompositions are not used.
    val viewModel: MessageNotificationViewModel = viewModel(
        factory = MessageNotificationViewModelFactory(FeedbackRepository(UserManager(context)), NotificationRepository(), MessageReadStore(context))
    )
    val uiState = viewModel.uiState.collectAsState()
    // Keyed on Unit, so load() runs each time the screen enters composition, including a return to
    // it while the ViewModel survives.
    LaunchedEffect(Unit) { viewModel.load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("消息通知", fontSize = 16.sp, fontWeight = FontWeight.Medium) },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") } },
                actions = { MessageNotificationRefreshAction(viewModel)(this) },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // MessageNotificationContent returns a composable that is invoked at once, inside a
            // box that respects the scaffold padding.
            MessageNotificationContent(viewModel, uiState, onNavigateToFeedbackMessageDetail, onNavigateToOfficialNotificationDetail)()
        }
    }
}

/** 一条消息：标题、来源标签、未读红点、摘要与时间。 */
@Composable
fun MessageNotificationRow(item: MessageNotificationItem, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = Color.White) {
        Column(Modifier.padding(14.dp)) {
            // The weighted Spacer pushes the unread dot to the far end of the title row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // statusText is drawn as a small blue badge right after the title.
                Text(
                    item.statusText,
                    fontSize = 11.sp,
                    color = Color(0xFF1976D2),
                    modifier = Modifier.padding(start = 8.dp).background(Color(0xFFE3F2FD), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp),
                )
                Spacer(Modifier.weight(1f))
                if (item.isUnread) {
                    // The unread dot has a content description, so screen readers report unread
                    // state, which the UI otherwise shows only by colour.
                    Box(Modifier.size(8.dp).background(Color.Red, CircleShape).semantics { contentDescription = "未读" })
                }
            }
            // The summary is limited to two lines with an ellipsis so rows stay compact.
            Text(item.summary, fontSize = 13.sp, color = Color.DarkGray, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
            // The time line is omitted when blank.
            if (item.time.isNotBlank()) Text(item.time, fontSize = 11.sp, color = Color.Gray, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
fun MessageLoadingView(text: String) {
    // Spinner and caption are centred in the whole available area.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Text(text, color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
    }
}

@Composable
fun MessageErrorView(message: String, onRetry: () -> Unit) {
    // Centred full-area layout matching MessageLoadingView, so switching between states does not
    // shift the layout.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = Color.Gray, fontSize = 14.sp)
        // "重试" simply calls onRetry; what gets reloaded is up to the caller.
        TextButton(onClick = onRetry) { Text("重试") }
    }
}

@Composable
fun MessageEmptyView() {
    // Shown when there are no messages, centred in the full area.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("暂无消息", color = Color.Gray, fontSize = 14.sp) }
}
