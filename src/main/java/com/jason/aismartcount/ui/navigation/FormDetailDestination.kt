/*
 * Shows one form's details, taking the form id from the back-stack entry's arguments and giving
 * the screen a back action and a way to open the feedback screen.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.FormDetailScreen

internal class FormDetailDestination(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the entry has no arguments or no formId key, an empty string is passed on instead of
        // null.
        val formId = entry.arguments?.getString("formId") ?: ""
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onFeedback = remember(navController) { { navController.navigate(Screen.Feedback.route) } }
        FormDetailScreen(formId, onBack, onFeedback)
    }
}
