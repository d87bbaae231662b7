/*
 * Lets the lifecycle ViewModelProvider create NoteViewModel, passing in the context, note
 * repository and user manager this factory was given.
 */
package com.jason.aismartcount.ui.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.NoteRepository

/**
 * NoteViewModel 工厂类
 */
class NoteViewModelFactory(
    private val context: Context,
    private val noteRepository: NoteRepository,
    private val userManager: UserManager
) : ViewModelProvider.Factory {
    
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of NoteViewModel, and any other class falls
        // through to the exception.
        if (modelClass.isAssignableFrom(NoteViewModel::class.java)) {
            // The unchecked cast holds because the check above means T is NoteViewModel or one of
            // its supertypes.
            return NoteViewModel(context, noteRepository, userManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
