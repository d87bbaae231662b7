/*
 * Starts an asynchronous refresh of the shared unread-message state, but only when a user is
 * logged in. The caller's scope owns the coroutine, so leaving that scope cancels a refresh that
 * is still running.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.State
import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.MessageUnreadState
import com.jason.aismartcount.data.repository.NotificationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 登录时在 [coroutineScope] 中刷新消息红点；未登录不请求。 */
fun refreshMessageUnreadBadge(
    coroutineScope: CoroutineScope,
    feedbackRepository: FeedbackRepository,
    notificationRepository: NotificationRepository,
    messageReadStore: MessageReadStore,
    isLoggedIn: State<Boolean>,
) {
    // The login flag is read once, at call time, so a later login does not start a refresh by
    // itself.
    if (!isLoggedIn.value) return
    coroutineScope.launch {
        MessageUnreadState.refresh(feedbackRepository, notificationRepository, messageReadStore)
    }
}
