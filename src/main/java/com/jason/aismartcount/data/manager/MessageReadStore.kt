package com.jason.aismartcount.data.manager

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.jason.aismartcount.data.model.FeedbackItem
import com.jason.aismartcount.data.model.OfficialNotificationItem
import kotlinx.coroutines.flow.first

/**
 * 消息已读记录（DataStore）。每条反馈存一组已读回复键：回复的键是回复时间，没有时间时是回复内容，
 * 与对话里最新一条管理员消息的 created_at / content 对得上。管理员再次回复会换一个键，红点重新出现。
 * 官方通知的已读状态由服务端给出（is_read）。
 */
class MessageReadStore(private val context: Context) {

    /** 本实例最近一次判断过的每条反馈的回复键，供只带 id 的标记使用。 */
    private val lastSeenKeys = mutableMapOf<String, String>()

    suspend fun isFeedbackReplyRead(item: FeedbackItem): Boolean {
        val key = replyKey(item) ?: return true
        lastSeenKeys[item.id] = key
        return key in readKeys(item.id)
    }

    suspend fun isOfficialNotificationUnread(item: OfficialNotificationItem): Boolean = item.isRead != true

    /** 标记列表里看到的那条回复为已读。 */
    suspend fun markFeedbackReplyRead(id: String) {
        lastSeenKeys[id]?.let { addKeys(id, listOf(it)) }
    }

    suspend fun markFeedbackReplyRead(item: FeedbackItem) {
        replyKey(item)?.let { addKeys(item.id, listOf(it)) }
    }

    suspend fun markFeedbackReplyRead(feedbackId: String, caseKeys: List<String>) {
        addKeys(feedbackId, caseKeys)
    }

    private fun replyKey(item: FeedbackItem): String? =
        if (!item.hasReply) null else item.replyTime?.takeIf { it.isNotBlank() } ?: item.adminReply

    private suspend fun readKeys(id: String): Set<String> = context.messageReadStore.data.first()[key(id)].orEmpty()

    private suspend fun addKeys(id: String, keys: List<String>) {
        if (keys.isEmpty()) return
        context.messageReadStore.edit { it[key(id)] = it[key(id)].orEmpty() + keys }
    }

    private fun key(id: String) = stringSetPreferencesKey("feedback_reply_read_$id")

    companion object {
        private val Context.messageReadStore: DataStore<Preferences> by preferencesDataStore(name = "message_read")
    }
}
