/*
 * Shows the user's membership orders with a single back action that pops this entry.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jason.aismartcount.ui.screen.MyMembershipOrdersScreen

/**
 * 我的会员订单。
 */
internal class MembershipOrdersDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Pops only this entry and returns to the screen that opened the orders list. The
        // lambda is reused across recompositions.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        // Only a back callback is passed, and the orders screen gets no route arguments.
        MyMembershipOrdersScreen(onBack = onBack)
    }
}
