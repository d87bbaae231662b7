/*
 * Sends the user to the Login screen after a failed one-click attempt, but only when the local
 * login state is exactly false.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.jason.aismartcount.ui.viewmodel.AuthViewModel

internal fun navigateToLoginIfOneClickFailed(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    localLoginState: MutableState<Boolean?>,
    oneClickFailed: State<Boolean>
) {
    if (localLoginState.value != false) return

    if (oneClickFailed.value) {
        // Resetting the flag first keeps a later check from navigating again for the same failure.
        authViewModel.resetOneClickLoginFailed()
        navController.navigate(Screen.Login.route) {
            popUpTo(Screen.LoginEntry.route) {
                inclusive = true
            }
        }
    }
}
