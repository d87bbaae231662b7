/*
 * Shows the category settings screen as a navigation destination, and closes it by popping the
 * back stack of the given controller.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.CategorySettingsScreen

/**
 * CategorySettings 分类设置页 composable
 */
class CategorySettingsDestination(
    private val navController: NavHostController
) {
    /**
     * The operator form lets an instance be called like a function with the animation scope and
     * back stack entry.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Dismissing pops the top entry, returning to the screen below it.
        CategorySettingsScreen(
            onDismiss = { navController.popBackStack() }
        )
    }
}
