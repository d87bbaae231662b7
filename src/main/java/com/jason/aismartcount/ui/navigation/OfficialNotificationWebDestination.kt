/*
 * Shows a notification's detail page in a web view: invoke reads the page address from the back
 * stack entry's arguments and passes it to WebViewScreen. It also passes a fixed title and a back
 * action that pops this entry.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jason.aismartcount.ui.screen.WebViewScreen

/**
 * Webview（通知详情）。
 */
internal class OfficialNotificationWebDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {

        // A missing "url" argument becomes an empty string rather than null.
        val url = backStackEntry.arguments?.getString("url") ?: ""
        // Keyed on navController, so every recomposition passes the same lambda instance to
        // WebViewScreen.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        // The title is the same for every entry of this route; only the address changes from one
        // notification to the next.
        WebViewScreen(
            title = "通知详情",
            url = url,
            onNavigateBack = onBack
        )
    }
}
