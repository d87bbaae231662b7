/*
 * Shows the membership center with two remembered callbacks. Back pops this entry, and the orders
 * button pushes the membership orders route.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jason.aismartcount.ui.screen.MembershipCenterScreen

/**
 * 会员中心。
 */
internal class MembershipCenterDestination(private val navController: NavHostController) {
    /**
     * No route arguments are read; the scope and entry come from the navigation host.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keyed on navController, so both callbacks keep their identity across recompositions.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Pushes the orders screen on top of this one, so back from it returns here.
        val onOrders: () -> Unit = remember(navController) { { navController.navigate(Screen.MembershipOrders.route) } }

        MembershipCenterScreen(
            onBack = onBack,
            onOrders = onOrders
        )
    }
}
