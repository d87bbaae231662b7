/*
 * Lets a ViewModelProvider build OfficialNotificationDetailViewModel with its three dependencies,
 * because the ViewModel has no no-argument constructor that the provider could use by default.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.jason.aismartcount.data.manager.MessageReadStore
import com.jason.aismartcount.data.repository.FeedbackRepository
import com.jason.aismartcount.data.repository.NotificationRepository

/**
 * [OfficialNotificationDetailViewModel] 工厂。
 */
class OfficialNotificationDetailViewModelFactory(
    private val feedbackRepository: FeedbackRepository,
    private val notificationRepository: NotificationRepository,
    private val readStore: MessageReadStore,
) : ViewModelProvider.Factory {

    /** 创建 ViewModel 实例。 */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts the exact class or any of its supertypes, and a request for an unrelated
        // ViewModel reaches the exception.
        if (modelClass.isAssignableFrom(OfficialNotificationDetailViewModel::class.java)) {
            // Each call makes a new instance that shares this factory's repositories and read
            // store, and the provider decides when create runs.
            return OfficialNotificationDetailViewModel(
                feedbackRepository,
                notificationRepository,
                readStore,
            ) as T
        }
        // Thrown whenever this factory is asked for a ViewModel type it cannot build.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
