/*
 * Shows the privacy consent screen and turns its two callbacks into navigation. Agreeing moves to
 * the login entry route and drops this gate from the back stack. Viewing the policy pushes the
 * policy route on top, so pressing back returns here.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jason.aismartcount.data.manager.AppSettingsManager
import com.jason.aismartcount.ui.screen.PrivacyGateScreen

class PrivacyGateDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val context = LocalContext.current
        // Keyed on the context, so recomposition reuses one settings manager instead of building a
        // new one each time.
        val settingsManager = remember(context) {
            AppSettingsManager(context)
        }

        PrivacyGateScreen(
            appSettingsManager = settingsManager,
            onAgree = {
                navController.navigate(Screen.LoginEntry.route) {
                    // Inclusive pop removes the gate itself, so back from login entry cannot
                    // reopen it.
                    popUpTo(Screen.PrivacyGate.route) { inclusive = true }
                    // Stops a second tap from stacking a duplicate login entry.
                    launchSingleTop = true
                }
            },
            onViewPolicy = {
                navController.navigate(Screen.PrivacyPolicy.route)
            }
        )
    }
}
