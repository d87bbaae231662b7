/*
 * Shows one official notification by id. The screen builds its view model from a factory that it
 * gives two repositories and a read store. It loads the notification when the id is first seen or
 * changes, then renders content, an error or a spinner from the view model's uiState. A separate
 * body composable lays out the title, an optional time, the text and an optional link button that
 * passes the URL to a callback.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.OfficialNotificationItem
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.NotificationRepository
import com.jason.aismartcount.ui.viewmodel.OfficialNotificationDetailViewModel
import com.jason.aismartcount.ui.viewmodel.OfficialNotificationDetailViewModelFactory

/** 官方通知详情：打开即标记已读；有链接时「查看详情」打开通知网页。 */
@Composable
fun OfficialNotificationDetailScreen(
    notificationId: String,
    onWebRedirect: (String) -> Unit,
    onNavigateBack: () -> Unit,
) {
    // The composition's Context is handed to UserManager and MessageReadStore below.
    val context = LocalContext.current
    // The factory is used only when no view model exists yet for this owner; later recompositions
    // get the existing instance.
    val viewModel: OfficialNotificationDetailViewModel = viewModel(
        factory = OfficialNotificationDetailViewModelFactory(FeedbackRepository(UserManager(context)), NotificationRepository(), MessageReadStore(context))
    )
    val state by viewModel.uiState.collectAsState()
    // Keyed on notificationId, so load runs on first composition and again only when the id
    // changes, not on every recomposition.
    LaunchedEffect(notificationId) { viewModel.load(notificationId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("通知详情", fontSize = 16.sp, fontWeight = FontWeight.Medium) },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") } },
            )
        },
        containerColor = Color(0xFFF5F5F5),
    ) { padding ->
        val notification = state.notification
        // Order matters: a loaded notification is shown even if error is also set. The spinner
        // shows whenever neither is set, including before load has produced anything.
        when {
            // A LazyColumn with a single item lets a long notification scroll.
            notification != null -> LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
                item { OfficialNotificationDetailItem(notification, notification.actionUrl.orEmpty(), onWebRedirect).invoke(this) }
            }
            state.error != null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(state.error.orEmpty(), color = Color.Gray)
            }
            else -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
    }
}

/**
 * The time line is skipped when displayTime is blank. The link button appears only for a non-blank
 * actionUrl, which is passed unchanged to onOpenUrl. The content text is always shown.
 */
@Composable
fun OfficialNotificationDetailBody(item: OfficialNotificationItem, actionUrl: String, onOpenUrl: (String) -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(item.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        if (item.displayTime.isNotBlank()) Text(item.displayTime, fontSize = 12.sp, color = Color.Gray)
        Text(item.content, fontSize = 14.sp, color = Color.DarkGray)
        if (actionUrl.isNotBlank()) TextButton(onClick = { onOpenUrl(actionUrl) }) { Text("查看详情") }
    }
}
