/*
 * Shows the list of saved forms; tapping one builds that form's detail route from its id and
 * pushes it onto the back stack, while back pops this entry.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.FormHistoryScreen

internal class FormHistoryDestination(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Remembered against navController, so the click handler keeps the same identity across
        // recompositions.
        val onFormClick = remember(navController) {
            { formId: String -> navController.navigate(Screen.FormDetail.createRoute(formId)) }
        }
        FormHistoryScreen(onBack, onFormClick)
    }
}
