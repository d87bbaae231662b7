/*
 * Middle step of the password reset flow. It takes the phone from the route, shows code entry, and
 * pushes the set-password step with both phone and code in its route.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jason.aismartcount.ui.screen.ForgotPasswordVerificationCodeScreen

internal class ForgotPasswordVerificationCodeDestination(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing phone argument becomes an empty string, so the screen still renders; the phone
        // is passed on with the code.
        val phone = backStackEntry.arguments?.getString("phone") ?: ""
        // Back pops to the phone step. The code is not stored here; it is only forwarded through
        // the next route.
        ForgotPasswordVerificationCodeScreen(
            phone = phone,
            onNextStep = { code -> navController.navigate(Screen.ForgotPasswordSetPassword.createRoute(phone, code)) },
            onBackClick = { navController.popBackStack() }
        )
    }
}
