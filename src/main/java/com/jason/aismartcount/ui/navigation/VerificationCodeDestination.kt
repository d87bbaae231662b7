/*
 * Connects the SMS code login screen to navigation. invoke reads the phone number from the route
 * arguments and obtains an AuthViewModel. It passes both to VerificationCodeScreen, together with
 * a camera callback and a back callback. The view model is stored in the previous back stack entry
 * when there is one. A screen on that entry that asks its own store for an AuthViewModel therefore
 * gets this same instance and sees the same state.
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
import com.jason.aismartcount.ui.screen.VerificationCodeScreen
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import com.jason.aismartcount.ui.viewmodel.AuthViewModelFactory

/**
 * 通过验证码登录。
 */
internal class VerificationCodeDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The composition's local context, used only to build the UserManager that the view model
        // factory needs.
        val context = LocalContext.current
        // A missing "phone" argument becomes an empty string.
        val phone = backStackEntry.arguments?.getString("phone") ?: ""

        // Kept across recompositions. The factory below only builds a ViewModel when the
        // chosen owner has none yet.
        val userManager = remember(context) { UserManager(context) }

        // Shares the AuthViewModel with the previous entry when there is one
        val authViewModel: AuthViewModel = viewModel(
            viewModelStoreOwner = navController.previousBackStackEntry ?: backStackEntry,
            factory = AuthViewModelFactory(AuthRepository(), userManager)
        )

        val onNavigateCamera: () -> Unit = remember(navController) { {
            navController.navigate(Screen.Camera.route) {
                // Clears the stack up to and including Login, so back from the camera returns
                // to neither the login screen nor this one.
                popUpTo(Screen.Login.route) { inclusive = true }
            }
        } }
        // When the previous entry owns the view model, popping this entry leaves the view model
        // alive, so its state is still there after going back.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        VerificationCodeScreen(
            phone = phone,
            onNavigateCamera = onNavigateCamera,
            onBack = onBack,
            viewModel = authViewModel
        )
    }
}
