package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.data.model.FormModel
import com.jason.aismartcount.data.repository.FormRepository
import java.io.IOException

/**
 * A forms file that can't be read lists no forms; any other exception propagates to the caller.
 */
internal suspend fun loadAllForms(formRepository: FormRepository): List<FormModel> =
    try { formRepository.loadAllForms() } catch (_: IOException) { emptyList() }
