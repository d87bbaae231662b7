/*
 * Final step of the password reset flow. It reads the phone and verification code from the route
 * and shows the set-password screen. On completion it moves to password login, carrying the phone
 * in that route and clearing the reset steps.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jason.aismartcount.ui.screen.ForgotPasswordSetPasswordScreen

internal class ForgotPasswordSetPasswordDestination(private val navController: NavHostController) {

    /**
     * The phone captured here is used both by the screen and by the password login route built on
     * completion.
     */
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Missing arguments become empty strings rather than null, so the screen always receives
        // both values.
        val phone = backStackEntry.arguments?.getString("phone") ?: ""
        val code = backStackEntry.arguments?.getString("code") ?: ""
        // onBackClick pops only this step, returning to code entry. onComplete instead removes
        // every reset entry.
        ForgotPasswordSetPasswordScreen(
            phone = phone,
            code = code,
            onComplete = {
                // Drop the whole forgot-password flow from the back stack
                navController.navigate(Screen.PasswordLogin.createRoute(phone)) {
                    // Inclusive also removes the ForgotPassword entry itself, so pressing back on
                    // PasswordLogin cannot reopen any reset step.
                    popUpTo(Screen.ForgotPassword.route) { inclusive = true }
                }
            },
            onBackClick = { navController.popBackStack() }
        )
    }
}
