/*
 * Wraps the WeChat customer service screen as a navigation destination whose only action is going
 * back.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.CustomerServiceWeChatScreen

/**
 * CustomerServiceWeChat 微信客服页 composable
 */
class CustomerServiceWeChatDestination(
    private val navController: NavHostController
) {
    /**
     * No route arguments are taken, and the screen receives only its back callback.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Back pops only this entry; when opened from feedback, that returns the user to the
        // feedback screen.
        CustomerServiceWeChatScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
