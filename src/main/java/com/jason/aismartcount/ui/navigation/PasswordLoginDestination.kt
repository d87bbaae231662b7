/*
 * Connects the password login screen to navigation. invoke reads the phone number from the route
 * arguments and builds the four callbacks the screen calls. A successful login goes to the camera
 * and removes the login pages from the stack. Register and forgot-password are pushed on top, and
 * back pops this entry.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jason.aismartcount.ui.screen.PasswordLoginScreen

/**
 * 输入密码（密码登录）。
 */
internal class PasswordLoginDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing "phone" argument becomes an empty string.
        val phone = backStackEntry.arguments?.getString("phone") ?: ""

        // Each callback is remembered with navController as the key, so the screen gets the same
        // lambda instances until the controller itself changes.
        val onNavigateCamera: () -> Unit = remember(navController) { {
            navController.navigate(Screen.Camera.route) {
                // Clears the stack up to and including Login, as the code login does, so back
                // from the camera returns to no login page.
                popUpTo(Screen.Login.route) { inclusive = true }
            }
        } }
        // Register and forgot-password are pushed on top, which keeps this screen on the stack
        // for back.
        val onRegister: () -> Unit = remember(navController) { { navController.navigate(Screen.Register.route) } }
        val onForgotPassword: () -> Unit = remember(navController) { { navController.navigate(Screen.ForgotPassword.route) } }
        // Back pops only this entry. onNavigateCamera, by contrast, removes every entry up to and
        // including Login.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        PasswordLoginScreen(
            phone = phone,
            onNavigateCamera = onNavigateCamera,
            onRegister = onRegister,
            onForgotPassword = onForgotPassword,
            onBack = onBack
        )
    }
}
