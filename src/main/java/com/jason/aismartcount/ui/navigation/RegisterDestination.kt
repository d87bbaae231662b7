/*
 * Hosts the registration page as a navigation destination; the class is itself a composable
 * function type, so an instance can be passed wherever destination content taking an
 * AnimatedContentScope and a NavBackStackEntry is expected. On each composition it builds a
 * UserManager from the current Context, an AuthRepository and an AuthViewModel through
 * AuthViewModelFactory. It then hands RegisterScreen callbacks that move navController to the
 * camera, back, the registration code page, the user agreement or the privacy policy.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AuthRepository
import com.jason.aismartcount.ui.screen.RegisterScreen
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import com.jason.aismartcount.ui.viewmodel.AuthViewModelFactory

/**
 * 注册路由实现
 */
internal class RegisterDestination(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val context = LocalContext.current
        // remember keyed on context keeps one UserManager across recompositions and builds a new
        // one only when the Context changes.
        val userManager = remember(context) { UserManager(context) }
        // A new AuthRepository is built on every recomposition, but viewModel() calls the factory
        // only when no AuthViewModel exists yet in the owner's store, so later repositories go
        // unused.
        val authRepository = AuthRepository()
        val viewModel: AuthViewModel = viewModel(
            factory = AuthViewModelFactory(authRepository, userManager)
        )

        val onRegisterSuccess = remember(navController) {
            {
                navController.navigate(Screen.Camera.route) {
                    // Removing the register entry itself, and anything above it, means Back from
                    // the camera page does not return to registration.
                    popUpTo(Screen.Register.route) { inclusive = true }
                }
            }
        }

        // The trailing Unit gives the lambda type () -> Unit, since popBackStack returns a
        // Boolean.
        val onNavigateBack = remember(navController) { { navController.popBackStack(); Unit } }

        val onNavigateToVerificationCode = remember(navController) {
            { phone: String ->
                navController.navigate(Screen.RegisterVerificationCode.createRoute(phone))
            }
        }

        val onNavigateToUserAgreement = remember(navController) {
            {
                navController.navigate(Screen.UserAgreement.route)
            }
        }

        val onNavigateToPrivacyPolicy = remember(navController) {
            {
                navController.navigate(Screen.PrivacyPolicy.route)
            }
        }

        RegisterScreen(
            onRegisterSuccess = onRegisterSuccess,
            onNavigateBack = onNavigateBack,
            onNavigateToVerificationCode = onNavigateToVerificationCode,
            onNavigateToUserAgreement = onNavigateToUserAgreement,
            onNavigateToPrivacyPolicy = onNavigateToPrivacyPolicy,
            viewModel = viewModel
        )
    }
}
