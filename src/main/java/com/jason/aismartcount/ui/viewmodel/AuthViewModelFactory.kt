/*
 * Builds an AuthViewModel from the supplied AuthRepository and UserManager when ViewModelProvider
 * asks for it, and throws IllegalArgumentException for any other class.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AuthRepository

class AuthViewModelFactory(
    private val authRepository: AuthRepository,
    private val userManager: UserManager,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(AuthViewModel::class.java)) {
            // The unchecked cast holds because the class check above passed.
            @Suppress("UNCHECKED_CAST")
            return AuthViewModel(authRepository, userManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
