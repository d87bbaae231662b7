/*
 * Supplies ViewModelProvider with a CameraViewModel built from new repository and manager
 * instances. All of them except RecognitionRepository are given the application context. Any other
 * requested class is rejected with an IllegalArgumentException.
 */
package com.jason.aismartcount.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.data.manager.RecognitionCacheManager
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.MaterialCategoryRepository
import com.jason.aismartcount.data.repository.RecognitionRepository

/** Builds the CameraViewModel with the app's repositories and managers. */
class CameraViewModelFactory(
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of CameraViewModel, such as
        // ViewModel itself, which keeps the cast below valid.
        if (modelClass.isAssignableFrom(CameraViewModel::class.java)) {
            // The application context is used so that the managers never keep the Context passed
            // in, which may be an Activity that the ViewModel outlives.
            val app = context.applicationContext
            @Suppress("UNCHECKED_CAST")
            return CameraViewModel(
                recognitionRepository = RecognitionRepository(),
                materialCategoryRepository = MaterialCategoryRepository(app),
                userManager = UserManager(app),
                cacheManager = RecognitionCacheManager(app),
                appSettingsManager = AppSettingsManager(app)
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
