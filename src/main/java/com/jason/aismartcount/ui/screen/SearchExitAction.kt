package com.jason.aismartcount.ui.screen

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.jason.aismartcount.ui.viewmodel.MaterialSearchViewModel

/**
 * Wraps exitSearch as a no-argument callback. keyboard may be null and is passed on as is.
 */
internal class SearchExitAction(
    private val searchViewModel: MaterialSearchViewModel,
    private val onBack: () -> Unit,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?
) : () -> Unit {
    override fun invoke() {
        exitSearch(searchViewModel, onBack, focusManager, keyboard)
    }
}
