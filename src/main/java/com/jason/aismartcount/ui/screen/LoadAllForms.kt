package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.repository.FormRepository

/**
 * Delegates to the repository unchanged; any exception propagates to the caller.
 */
internal suspend fun loadAllForms(formRepository: FormRepository): List<FormModel> =
    formRepository.loadAllForms()
