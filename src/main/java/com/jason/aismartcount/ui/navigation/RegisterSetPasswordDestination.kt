/*
 * Hosts the final registration step. It reads the phone and code arguments from the route and
 * wires the set-password screen to an AuthViewModel shared with the earlier registration steps.
 * The view model is scoped to the Register back stack entry, so that entry must still be on the
 * back stack when this destination composes. The callbacks either leave the registration flow for
 * the camera or password login, or pop back one step.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AuthRepository
import com.jason.aismartcount.ui.screen.RegisterSetPasswordScreen
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import com.jason.aismartcount.ui.viewmodel.AuthViewModelFactory

class RegisterSetPasswordDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing argument becomes an empty string, so the screen always gets non-null phone and
        // code values.
        val phone = entry.arguments?.getString("phone") ?: ""
        val code = entry.arguments?.getString("code") ?: ""
        val context = LocalContext.current
        val userManager = remember(context) {
            UserManager(context)
        }
        // Keyed on this entry, so the back stack lookup runs once per entry and not on every
        // recomposition.
        val parentEntry = remember(entry) {
            navController.getBackStackEntry(Screen.Register.route)
        }
        // 以 Register 页的返回栈条目为 owner，注册流程各步骤共用同一个 AuthViewModel
        val authViewModel = viewModel(
            modelClass = AuthViewModel::class,
            viewModelStoreOwner = parentEntry,
            key = null,
            factory = AuthViewModelFactory(AuthRepository(), userManager),
            extras = if (parentEntry is HasDefaultViewModelProviderFactory) parentEntry.defaultViewModelCreationExtras else CreationExtras.Empty
        )
        // Each callback is remembered so the screen receives the same lambda instance across
        // recompositions.
        val onSuccess = remember(navController) {
            val navigateToCamera: () -> Unit = {
                navController.navigate(Screen.Camera.route) {
                    // Popping Register inclusively removes every registration step above it as
                    // well, and with it the owner of the shared view model.
                    popUpTo(Screen.Register.route) { inclusive = true }
                }
            }
            navigateToCamera
        }
        val onBackClick = remember(navController) {
            val navigateBack: () -> Unit = {
                navController.popBackStack()
            }
            navigateBack
        }
        // Keyed on phone because the target route embeds it, and a changed phone must rebuild the
        // lambda.
        val onNavigateToPasswordLogin = remember(phone, navController) {
            val navigateToPasswordLogin: () -> Unit = {
                navController.navigate(Screen.PasswordLogin.createRoute(phone)) {
                    popUpTo(Screen.Register.route) { inclusive = true }
                    // Together with the inclusive pop, this keeps a single password login entry
                    // for the phone after leaving registration.
                    launchSingleTop = true
                }
            }
            navigateToPasswordLogin
        }
        RegisterSetPasswordScreen(
            phone = phone,
            code = code,
            onSuccess = onSuccess,
            onBackClick = onBackClick,
            onNavigateToPasswordLogin = onNavigateToPasswordLogin,
            authViewModel = authViewModel
        )
    }
}
