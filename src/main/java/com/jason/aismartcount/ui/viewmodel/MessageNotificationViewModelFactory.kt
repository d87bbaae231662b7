/*
 * Builds MessageNotificationViewModel instances for ViewModelProvider and passes in the two
 * repositories and the read store given to this factory.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.NotificationRepository

class MessageNotificationViewModelFactory(
    private val feedbackRepository: FeedbackRepository,
    private val notificationRepository: NotificationRepository,
    private val readStore: MessageReadStore
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of MessageNotificationViewModel,
        // such as ViewModel itself.
        if (modelClass.isAssignableFrom(MessageNotificationViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MessageNotificationViewModel(feedbackRepository, notificationRepository, readStore) as T
        }
        // Any other requested class fails at once with an exception.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
