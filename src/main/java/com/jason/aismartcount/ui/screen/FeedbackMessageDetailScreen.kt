/*
 * Builds the feedback conversation screen from the uiState of FeedbackMessageDetailViewModel. It
 * loads the thread for feedbackId, then shows a header card for the original feedback followed by
 * one bubble per message. A draft field and a send button stay pinned at the bottom. The screen
 * only reads state and forwards draft edits and sends to the view model. Until feedback is
 * present, the body shows a spinner or the load error in place of the list.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.model.FeedbackMessageItem
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.NotificationRepository
import com.jason.aismartcount.ui.viewmodel.FeedbackMessageDetailViewModel
import com.jason.aismartcount.ui.viewmodel.FeedbackMessageDetailViewModelFactory

/** 反馈对话：原反馈（文字、图片、状态）、往来消息，底部可继续补充。打开即把回复记为已读。 */
@Composable
fun FeedbackMessageDetailScreen(feedbackId: String, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // viewModel() keeps one instance per owner, so the factory and the repositories it wraps are
    // used only when that instance is first created; later recompositions return the existing
    // instance.
    val viewModel: FeedbackMessageDetailViewModel = viewModel(
        factory = FeedbackMessageDetailViewModelFactory(FeedbackRepository(UserManager(context)), NotificationRepository(), MessageReadStore(context))
    )
    val state by viewModel.uiState.collectAsState()
    // Because the effect is keyed on feedbackId, load runs once on entry and again only when the
    // id changes, not on every recomposition.
    LaunchedEffect(feedbackId) { viewModel.load(feedbackId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("反馈详情", fontSize = 16.sp, fontWeight = FontWeight.Medium) },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") } },
            )
        },
        bottomBar = {
            Surface(color = Color.White, shadowElevation = 6.dp) {
                // navigationBarsPadding and imePadding keep the input above the system navigation
                // bar and the on-screen keyboard.
                Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(12.dp)) {
                    // sendError belongs to the follow-up send and shows above the input; the load
                    // error is kept separately in state.error.
                    state.sendError?.let { Text(it, color = Color.Red, fontSize = 12.sp) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = state.draft,
                            onValueChange = viewModel::updateDraft,
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("继续补充问题…") },
                        )
                        // The button is disabled for blank or whitespace-only drafts and while
                        // isSending is true, so it cannot be pressed again until the current send
                        // finishes.
                        Button(
                            onClick = { viewModel.sendFollowUp(feedbackId) },
                            enabled = state.draft.isNotBlank() && !state.isSending,
                            modifier = Modifier.padding(start = 8.dp),
                        ) { Text("发送") }
                    }
                }
            }
        },
        containerColor = Color(0xFFF5F5F5),
    ) { padding ->
        val feedback = state.feedback
        if (feedback == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // The spinner shows while loading and also when there is no error yet, so an empty
                // first state reads as loading. The error text appears only after loading has
                // stopped with an error.
                if (state.isLoading || state.error == null) CircularProgressIndicator() else Text(state.error.orEmpty(), color = Color.Gray)
            }
            // Returning early skips the list entirely while feedback is null.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row {
                            Text("我的反馈", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            // The status label comes only from hasReply.
                            Text(if (feedback.hasReply) "已回复" else "待回复", fontSize = 12.sp, color = Color.Gray)
                        }
                        Text(feedback.content, fontSize = 14.sp)
                        if (feedback.images.isNotEmpty()) {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Images are URLs loaded by Coil's AsyncImage and cropped to 72dp
                                // squares.
                                items(feedback.images) { url ->
                                    AsyncImage(model = url, contentDescription = "反馈图片", contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp))
                                }
                            }
                        }
                        feedback.createdAt?.let { Text(it, fontSize = 11.sp, color = Color.Gray) }
                    }
                }
            }
            // When feedback is loaded but an error is also set, the error shows as a small line
            // between the card and the messages and does not replace them.
            state.error?.let { item { Text(it, color = Color.Gray, fontSize = 12.sp) } }
            // Keying by message id keeps each bubble's identity when messages are added or moved.
            items(state.messages, key = { it.id }) { FeedbackMessageBubble(it) }
        }
    }
}

/**
 * Draws one message. User messages are aligned right in blue with white text; others are aligned
 * left in white with black text. Each bubble is capped at 260dp wide, and the background is
 * applied before the padding so the color fills behind the inner spacing.
 */
@Composable
private fun FeedbackMessageBubble(message: FeedbackMessageItem) {
    val mine = message.isFromUser
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Text(if (mine) "我" else "客服", fontSize = 11.sp, color = Color.Gray)
        Text(
            message.content,
            fontSize = 14.sp,
            color = if (mine) Color.White else Color.Black,
            modifier = Modifier.widthIn(max = 260.dp)
                .background(if (mine) Color(0xFF1976D2) else Color.White, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
        // The timestamp line is omitted when createdAt is null.
        message.createdAt?.let { Text(it, fontSize = 10.sp, color = Color.Gray) }
    }
}
