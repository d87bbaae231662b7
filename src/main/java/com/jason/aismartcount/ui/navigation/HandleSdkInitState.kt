/*
 * Routes the login entry screen by the one-click SDK's init result. On success it opens the
 * one-click page with three callbacks: pass a token to login, go to Login, or go to Camera. On
 * failure it goes straight to Login. It acts only when the local login state is exactly false.
 */
package com.jason.aismartcount.ui.navigation

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import com.jason.aismartcount.utils.OneClickLoginManager

internal fun handleSdkInitState(
    activity: Activity?,
    oneClickLoginManager: OneClickLoginManager,
    navController: NavHostController,
    authViewModel: AuthViewModel,
    localLoginState: MutableState<Boolean?>,
    sdkInitState: State<Boolean?>
) {
    // Both null and true stop here; only an explicit false lets the routing below run.
    if (localLoginState.value != false) return

    when (sdkInitState.value) {
        true -> {
            // With a null activity no page is shown and no navigation happens.
            activity?.let {
                oneClickLoginManager.showLoginPage(
                    it,
                    { token ->
                        authViewModel.loginWithPhoneToken(token)
                    },
                    {
                        navController.navigate(Screen.Login.route) {
                            // Popping LoginEntry inclusively keeps Back from returning to the
                            // entry screen.
                            popUpTo(Screen.LoginEntry.route) { inclusive = true }
                        }
                    },
                    {
                        navController.navigate(Screen.Camera.route) {
                            popUpTo(Screen.LoginEntry.route) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                )
            }
        }

        false -> {
            navController.navigate(Screen.Login.route) {
                popUpTo(Screen.LoginEntry.route) { inclusive = true }
            }
        }

        // SDK initialisation still pending
        null -> {}
    }
}
