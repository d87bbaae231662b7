/*
 * Exercises MessageReadStore and MessageUnreadState against the server's feedback and notification
 * data. reply posts an admin reply on the server, moving the server clock a minute each time so
 * replies with the same text still differ. It then returns the single feedback item as the list
 * shows it. The tests check that read marks survive a new store instance, that a newer reply is
 * unread again, and that hasUnread follows both unread notices and unread replies.
 */
package com.jason.aismartcount.data.manager

import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.MessageUnreadState
import com.jason.aismartcount.data.repository.NotificationRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.feedback
import standin.server.replyToFeedback

@RunWith(RobolectricTestRunner::class)
class MessageReadStoreTest {
    @get:Rule val host = HostRule()

    /**
     * lazy delays construction until first use inside a test, which is after HostRule.before has
     * run. A plain initialiser would run when JUnit creates the instance, before the rule.
     */
    private val feedbackRepository by lazy { FeedbackRepository() }
    private val notificationRepository by lazy { NotificationRepository() }
    /**
     * A getter, so each use opens a new store over the same saved marks.
     */
    private val store get() = MessageReadStore(host.context)

    private fun reply(text: String) = runBlocking {
        host.server.clockOffsetMs += 60_000 // each reply a minute later, so its time is a new key
        // single() expects exactly one feedback on the server. Each test submits one before its
        // first reply.
        host.server.replyToFeedback(host.server.feedback.feedbacks.single().id, text)
        // Returns the refreshed list item, which carries the latest reply that the read checks
        // compare against.
        feedbackRepository.fetchFeedbackList().getOrThrow().single()
    }

    @Test
    fun aReplyStaysReadUntilANewerReplyArrives() = runBlocking {
        host.login()
        feedbackRepository.submitFeedback("识别不准").getOrThrow()
        val first = reply("已修复")
        val store = store
        assertFalse(store.isFeedbackReplyRead(first))

        // The list marks by id the reply it showed; the conversation marks the latest admin message's keys.
        store.markFeedbackReplyRead(first.id)
        // A new instance confirms that the mark was saved, not just held in memory.
        assertTrue(MessageReadStore(host.context).isFeedbackReplyRead(first))

        val second = reply("已修复")
        assertFalse("same text, later reply", store.isFeedbackReplyRead(second))
        val latest = feedbackRepository.fetchFeedbackMessages(second.id).getOrThrow().last()
        store.markFeedbackReplyRead(second.id, caseKeys = listOf(latest.createdAt!!, latest.content, latest.id))
        assertTrue(store.isFeedbackReplyRead(second))
    }

    @Test
    fun unreadStateCountsRepliesAndNotices() = runBlocking {
        host.login()
        val notices = notificationRepository.fetchNotifications().getOrThrow()
        // Every notice starts unread: the unread count equals the number of notices.
        assertEquals(notices.size, notificationRepository.fetchUnreadCount().getOrThrow())
        MessageUnreadState.refresh(feedbackRepository, notificationRepository, store)
        assertTrue(MessageUnreadState.hasUnread.value)

        notices.forEach { notificationRepository.markNotificationRead(it.id).getOrThrow() }
        MessageUnreadState.refresh(feedbackRepository, notificationRepository, store, force = true)
        // All notices are read and no feedback exists yet, so nothing is unread.
        assertFalse(MessageUnreadState.hasUnread.value)

        feedbackRepository.submitFeedback("希望增加导出").getOrThrow()
        val item = reply("已加入计划")
        MessageUnreadState.refresh(feedbackRepository, notificationRepository, store, force = true)
        assertTrue(MessageUnreadState.hasUnread.value)

        // Marking with the list item itself, not by id, also clears the reply's unread state.
        store.markFeedbackReplyRead(item)
        MessageUnreadState.refresh(feedbackRepository, notificationRepository, store, force = true)
        assertFalse(MessageUnreadState.hasUnread.value)
    }
}
