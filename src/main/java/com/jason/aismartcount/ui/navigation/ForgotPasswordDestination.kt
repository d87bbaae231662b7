/*
 * First step of the password reset flow. The phone screen either advances to code verification or
 * pops back.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jason.aismartcount.ui.screen.ForgotPasswordPhoneScreen

/**
 * Phone step of the forgot-password flow; the entered phone travels to the code screen as part of
 * the route.
 */
internal class ForgotPasswordDestination(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Each onNext pushes a new verification-code entry above this one, so Back from that
        // screen returns to the phone step.
        ForgotPasswordPhoneScreen(
            onNext = { phone -> navController.navigate(Screen.ForgotPasswordVerificationCode.createRoute(phone)) },
            onBackClick = { navController.popBackStack() }
        )
    }
}
