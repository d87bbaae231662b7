/*
 * Renders the about-us screen for a navigation entry and gives it a back action that pops the
 * current entry off the shared NavHostController back stack.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.AboutUsScreen

internal class AboutUsDestination(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController, so the lambda keeps the same identity across recompositions and
        // is rebuilt only if the controller changes.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        AboutUsScreen(onBack)
    }
}
