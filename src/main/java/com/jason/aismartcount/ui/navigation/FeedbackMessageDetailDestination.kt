/*
 * Shows one feedback message's details. It takes the message id from the current back stack
 * entry's arguments and pops the entry when the user goes back.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.FeedbackMessageDetailScreen

/**
 * 反馈消息详情页。
 *
 * @param navController 上层导航控制器。
 */
internal class FeedbackMessageDetailDestination(private val navController: NavHostController) {
    /**
     * An extension on AnimatedContentScope, so it is called from within the scope a navigation
     * composable provides.
     */
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Read from the "feedbackId" route argument. A missing bundle or key still gives the
        // screen a non-null id rather than failing.
        val feedbackId = backStackEntry.arguments?.getString("feedbackId") ?: ""
        FeedbackMessageDetailScreen(
            feedbackId = feedbackId,
            onNavigateBack = { navController.popBackStack() },
        )
    }
}
