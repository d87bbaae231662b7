package com.jason.aismartcount.data.repository

import com.jason.aismartcount.data.manager.MessageReadStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 消息红点：有未读的反馈回复或未读的官方通知时为 true。相机菜单按钮与侧边栏「消息通知」读 [hasUnread]。
 */
object MessageUnreadState {
    private val _hasUnread = MutableStateFlow(false)
    val hasUnread: StateFlow<Boolean> = _hasUnread.asStateFlow()

    private val mutex = Mutex()

    /**
     * 重新计算红点。刷新进行中时，普通调用直接返回（进行中的那次会给出结果）；[force] 则排队等它结束后
     * 再算一次，保证刚写入的已读标记被算进去。请求失败的一方按无未读计。
     */
    suspend fun refresh(
        feedbackRepository: FeedbackRepository,
        notificationRepository: NotificationRepository,
        readStore: MessageReadStore,
        force: Boolean = false,
    ) {
        if (!force && mutex.isLocked) return
        mutex.withLock {
            val feedbackUnread = feedbackRepository.fetchFeedbackList().getOrNull().orEmpty()
                .any { it.hasReply && !readStore.isFeedbackReplyRead(it) }
            val officialUnread = notificationRepository.fetchUnreadCount().getOrDefault(0) > 0
            _hasUnread.value = feedbackUnread || officialUnread
        }
    }
}
