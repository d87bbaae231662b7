/*
 * Places the tutorial screen in navigation and gives it a back action that pops this entry. invoke
 * is a member extension on AnimatedContentScope, so calling it needs this object and that scope
 * both in scope.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.TutorialScreen

/**
 * 使用教程页。
 *
 * @param navController 上层导航控制器。
 */
internal class TutorialDestination(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Only back navigation is wired here. This entry opens no further routes from the
        // tutorial.
        TutorialScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
