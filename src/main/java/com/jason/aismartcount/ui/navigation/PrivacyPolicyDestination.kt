/*
 * Shows the privacy policy in a web view, with a fixed address and title; nothing is read from the
 * back stack entry. invoke is a member extension on AnimatedContentScope, so a caller needs both a
 * PrivacyPolicyDestination and that scope as receivers.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.WebViewScreen

/**
 * 隐私政策页。
 *
 * @param navController 上层导航控制器。
 */
internal class PrivacyPolicyDestination(private val navController: NavHostController) {
    /**
     * Shows the privacy policy in a web view. Back pops this entry off the stack instead of going
     * to a fixed route.
     */
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // This back lambda is not remembered, so it is created anew on each recomposition, unlike
        // the callbacks of the login destinations.
        WebViewScreen(
            title = "隐私政策",
            url = "https://www.app-site.example/privacy_policy.html",
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
