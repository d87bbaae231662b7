/*
 * Lets ViewModelProvider create HistoryDetailViewModel, handing it the history and note
 * repositories and the UserManager this factory was given.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.HistoryRepository
import com.jason.aismartcount.data.repository.NoteRepository

class HistoryDetailViewModelFactory(
    private val historyRepository: HistoryRepository,
    private val noteRepository: NoteRepository,
    private val userManager: UserManager
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True for HistoryDetailViewModel or any supertype of it; any other requested class
        // reaches the exception below.
        if (modelClass.isAssignableFrom(HistoryDetailViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return HistoryDetailViewModel(historyRepository, noteRepository, userManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
