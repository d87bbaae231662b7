/*
 * Lets ViewModelProvider create a FeedbackViewModel with the given FeedbackRepository. Requesting
 * any other class throws an IllegalArgumentException.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jason.aismartcount.data.repository.FeedbackRepository

class FeedbackViewModelFactory(
    private val repository: FeedbackRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes for FeedbackViewModel or any of its supertypes, which makes the unchecked cast
        // below hold.
        if (modelClass.isAssignableFrom(FeedbackViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return FeedbackViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
