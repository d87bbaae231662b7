/*
 * Supplies ViewModelProvider with FormViewModel instances, each built around the one
 * FormRepository this factory holds.
 */
package com.jason.aismartcount.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.jason.aismartcount.data.repository.FormRepository

// 定义工厂类，用于创建 FormViewModel
class FormViewModelFactory(
    private val formRepository: FormRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Passes when the requested class is FormViewModel or one of its supertypes, so the
        // unchecked cast below holds.
        if(modelClass.isAssignableFrom(FormViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return FormViewModel(formRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
