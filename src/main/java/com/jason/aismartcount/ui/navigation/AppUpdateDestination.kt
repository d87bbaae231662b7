/*
 * Renders the app update screen for a navigation entry. It passes the screen the installed version
 * name read from the package manager, and closes the screen by popping the back stack.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.AppUpdateScreen

/**
 * 版本更新页。
 *
 * @param navController 上层导航控制器。
 */
internal class AppUpdateDestination(private val navController: NavHostController) {
    /**
     * Declared as an extension on AnimatedContentScope so it can be called inside a navigation
     * composable block.
     */
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val context = LocalContext.current
        // The package lookup may throw, and versionName may be null. Both cases fall back to
        // "1.0", so the screen always gets a non-null version string.
        val currentVersion =
            try {
                context.packageManager
                    .getPackageInfo(context.packageName, 0)
                    .versionName
            } catch (e: Exception) {
                null
            } ?: "1.0"
        // Dismissing pops this entry, returning to whatever screen pushed the update page.
        AppUpdateScreen(
            currentVersion = currentVersion,
            onDismiss = { navController.popBackStack() },
        )
    }
}
