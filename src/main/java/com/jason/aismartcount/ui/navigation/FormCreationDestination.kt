/*
 * Renders the form creation screen and wires its two outcomes to navigation: dismissing pops the
 * current entry, while saving a form moves on to the form history screen.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.FormCreationScreen

internal class FormCreationDestination(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onHistory = remember(navController) {
            {
                navController.navigate(Screen.FormHistory.route) {
                    // When the history route is on the back stack, the entries above it, this
                    // creation screen among them, are popped while history itself stays, so back
                    // from form history returns there.
                    popUpTo(Screen.History.route) { inclusive = false }
                }
            }
        }
        FormCreationScreen(onDismiss = onBack, onFormSaved = onHistory)
    }
}
