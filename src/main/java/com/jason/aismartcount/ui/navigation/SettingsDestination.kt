/*
 * Renders the settings screen and maps each of its six actions to a call on the shared controller:
 * back pops the current entry, login replaces settings with the login entry, and the about,
 * update, agreement and privacy actions push their screens on top.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jason.aismartcount.ui.screen.SettingsScreen

internal class SettingsDestination(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onLogin = remember(navController) {
            {
                navController.navigate(Screen.LoginEntry.route) {
                    // Inclusive removes the settings entry itself along with anything above it, so
                    // pressing back from login does not return to settings.
                    popUpTo(Screen.Settings.route) {
                        inclusive = true
                    }
                }
            }
        }
        // These actions push without popping, so back from each of them returns to settings.
        val onAbout = remember(navController) { { navController.navigate(Screen.AboutUs.route) } }
        val onAppUpdate = remember(navController) { { navController.navigate(Screen.AppUpdate.route) } }
        val onUserAgreement = remember(navController) { { navController.navigate(Screen.UserAgreement.route) } }
        val onPrivacyPolicy = remember(navController) { { navController.navigate(Screen.PrivacyPolicy.route) } }
        SettingsScreen(
            onBack = onBack,
            onLogin = onLogin,
            onAbout = onAbout,
            onAppUpdate = onAppUpdate,
            onUserAgreement = onUserAgreement,
            onPrivacyPolicy = onPrivacyPolicy
        )
    }
}
