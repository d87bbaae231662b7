/*
 * Creates AppUpdateViewModel instances holding the given repository for ViewModelProvider; any
 * other requested class makes create throw IllegalArgumentException.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jason.aismartcount.data.repository.AppUpdateRepository

class AppUpdateViewModelFactory(
    private val appUpdateRepository: AppUpdateRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes of AppUpdateViewModel, such as ViewModel
        // itself.
        if (modelClass.isAssignableFrom(AppUpdateViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AppUpdateViewModel(appUpdateRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
