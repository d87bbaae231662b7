/*
 * Shows one official notification, identified by the id in the route. It can push a web route
 * built from a URL the screen supplies, and back pops this detail.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.OfficialNotificationDetailScreen

/**
 * 官方通知详情页。
 *
 * @param navController 上层导航控制器。
 */
internal class OfficialNotificationDetailDestination(private val navController: NavHostController) {
    /**
     * Reached from the notification list, which builds this route from the notification id.
     */
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or key still yields a non-null id.
        val notificationId = backStackEntry.arguments?.getString("notificationId") ?: ""
        // A redirect pushes the web route above this page, so going back from it returns here.
        OfficialNotificationDetailScreen(
            notificationId = notificationId,
            onWebRedirect = { url ->
                navController.navigate(Screen.OfficialNotificationWeb.createRoute(url))
            },
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
