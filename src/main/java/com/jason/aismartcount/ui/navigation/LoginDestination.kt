/*
 * Builds the login screen's dependencies and wires its navigation. A UserManager tied to the
 * current context feeds an AuthViewModel factory. The resulting view model goes to LoginScreen
 * together with callbacks that either push further screens (register, password login, code
 * verification, agreement, privacy policy) or replace Login with Camera.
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
import com.jason.aismartcount.ui.screen.LoginScreen
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import com.jason.aismartcount.ui.viewmodel.AuthViewModelFactory

/**
 * Login 登录页 composable
 */
class LoginDestination(
    private val navController: NavHostController
) {
    /**
     * The operator invoke lets the destination object be called like a function with the scope and
     * entry supplied by the navigation host.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The composition's context is read here so the UserManager below is built from it.
        val context = LocalContext.current
        // Keyed on context, so recomposition reuses one UserManager; a new one is built
        // only when the context changes.
        val userManager = remember(context) { UserManager(context) }
        // The factory is used only when no AuthViewModel exists yet for this back stack
        // entry; later calls get the same instance.
        val authViewModel: AuthViewModel = viewModel(
            factory = AuthViewModelFactory(
                AuthRepository(),
                userManager
            )
        )
        // Both camera callbacks clear Login from the stack, but only the success path also sets
        // launchSingleTop. Register, password login, agreement and privacy policy are pushed above
        // Login, so Back returns here. Password login is built with createRoute() and no phone,
        // unlike the reset flow, which passes one.
        LoginScreen(
            onNavigateToCamera = {
                navController.navigate(Screen.Camera.route) {
                    // Inclusive pop removes Login itself as well, so Back from Camera does
                    // not return to this login screen.
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
            },
            onNavigateToRegister = { navController.navigate(Screen.Register.route) },
            onNavigateToPasswordLogin = { navController.navigate(Screen.PasswordLogin.createRoute()) },
            onNavigateToVerificationCode = { phone -> navController.navigate(Screen.VerificationCode.createRoute(phone)) },
            onNavigateToUserAgreement = { navController.navigate(Screen.UserAgreement.route) },
            onNavigateToPrivacyPolicy = { navController.navigate(Screen.PrivacyPolicy.route) },
            onLoginSuccessNavigateToCamera = {
                navController.navigate(Screen.Camera.route) {
                    popUpTo(Screen.Login.route) { inclusive = true }
                    // Along with the popUpTo above, this keeps a single Camera entry even
                    // if the success callback fires twice.
                    launchSingleTop = true
                }
            },
            authViewModel = authViewModel
        )
    }
}
