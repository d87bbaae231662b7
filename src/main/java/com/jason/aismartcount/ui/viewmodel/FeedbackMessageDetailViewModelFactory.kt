/*
 * Builds FeedbackMessageDetailViewModel from the repositories and read store handed to the
 * factory, so the new ViewModel works with the caller's instances. Requesting any other class
 * throws an IllegalArgumentException.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.NotificationRepository

class FeedbackMessageDetailViewModelFactory(
    private val feedbackRepository: FeedbackRepository,
    private val notificationRepository: NotificationRepository,
    private val readStore: MessageReadStore
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The unchecked cast below holds, because T can only be FeedbackMessageDetailViewModel or
        // one of its supertypes.
        if (modelClass.isAssignableFrom(FeedbackMessageDetailViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return FeedbackMessageDetailViewModel(feedbackRepository, notificationRepository, readStore) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
