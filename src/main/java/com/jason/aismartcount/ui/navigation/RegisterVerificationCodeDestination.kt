/*
 * Runs the verification code step of registration by reusing the forgot-password code screen in
 * its sign-up mode. It reads the phone from the route and shares the AuthViewModel owned by the
 * Register back stack entry with the other steps. Sending a code is delegated to that view model.
 * A confirmed code is forwarded with the phone into the set-password route.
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
import com.jason.aismartcount.ui.screen.ForgotPasswordVerificationCodeScreen
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import com.jason.aismartcount.ui.viewmodel.AuthViewModelFactory

class RegisterVerificationCodeDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val phone = entry.arguments?.getString("phone") ?: ""
        val context = LocalContext.current
        val userManager = remember(context) {
            UserManager(context)
        }
        // Requires Register to be on the back stack. The lookup is remembered per entry so it does
        // not repeat on recomposition.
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
        // The code the user entered is combined with the phone captured here, so the lambda is
        // rebuilt when the phone changes.
        val onNextStep = remember(navController, phone) {
            val navigateToSetPassword: (String) -> Unit = { code: String ->
                navController.navigate(Screen.RegisterSetPassword.createRoute(phone, code))
            }
            navigateToSetPassword
        }
        val onBackClick = remember(navController) {
            val navigateBack: () -> Unit = {
                navController.popBackStack()
            }
            navigateBack
        }
        // Forwards all three arguments unchanged to the register-specific send call. Password and
        // code may be null at this step.
        val onSendVerificationCode = remember(authViewModel) {
            val sendCode: (String, String?, String?) -> Unit = { targetPhone: String, password: String?, code: String? ->
                authViewModel.sendRegisterVerificationCode(targetPhone, password, code)
            }
            sendCode
        }
        // The two flags and the flow type select the sign-up behaviour of this shared screen
        // instead of its forgot-password behaviour.
        ForgotPasswordVerificationCodeScreen(
            phone = phone,
            onNextStep = onNextStep,
            onBackClick = onBackClick,
            isForgotPassword = false,
            isSignupFlow = true,
            flowType = "register",
            authViewModel = authViewModel,
            onSendVerificationCode = onSendVerificationCode
        )
    }
}
