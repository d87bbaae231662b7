/*
 * Shows the user agreement in a web view and pops this entry on back. Unlike the internal
 * destinations, this class is public, and invoke is an operator taking the scope as a plain
 * parameter, so it is called as destination(scope, entry).
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.WebViewScreen

/**
 * UserAgreement 用户协议 WebView 页 composable
 */
class UserAgreementDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Title and address are fixed here, so this route always loads the same agreement page
        // regardless of the back stack entry.
        WebViewScreen(
            title = "用户协议",
            url = "https://www.tally-app.example/service.html",
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
