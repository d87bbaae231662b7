/*
 * Connects the feedback screen to navigation. Dismissing pops this entry, and the customer service
 * link pushes the WeChat customer service route.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.FeedbackScreen

/**
 * Feedback 反馈页 composable
 */
class FeedbackDestination(
    private val navController: NavHostController
) {
    /**
     * Feedback needs no route arguments, so the screen is built from the controller alone.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Customer service is pushed on top of this entry, so Back from it returns to this
        // feedback screen.
        FeedbackScreen(
            onDismiss = { navController.popBackStack() },
            onNavigateToCustomerService = { navController.navigate(Screen.CustomerServiceWeChat.route) }
        )
    }
}
