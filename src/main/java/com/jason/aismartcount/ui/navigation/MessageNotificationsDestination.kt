/*
 * Shows the notification list and routes its taps. Feedback messages open the feedback message
 * detail by id, official notifications open the official notification detail by id, and back pops
 * the list.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.MessageNotificationScreen

/**
 * 消息通知页。
 *
 * @param navController 上层导航控制器。
 */
internal class MessageNotificationsDestination(private val navController: NavHostController) {
    /**
     * Defined as an extension on AnimatedContentScope and given the back stack entry, although the
     * list itself takes no route arguments.
     */
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Each detail route is pushed on top of this screen, so going back from a detail returns
        // here. Routes are built through Screen's createRoute helpers.
        MessageNotificationScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToFeedbackMessageDetail = { feedbackId ->
                navController.navigate(Screen.FeedbackMessageDetail.createRoute(feedbackId))
            },
            onNavigateToOfficialNotificationDetail = { notificationId ->
                navController.navigate(Screen.OfficialNotificationDetail.createRoute(notificationId))
            },
        )
    }
}
