/*
 * Moves from the login entry to the Camera screen, removing LoginEntry from the back stack, once
 * the auth UI state reports a successful login and the local login state is exactly false.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.jason.aismartcount.ui.viewmodel.AuthUiState

internal fun navigateToCameraIfLoggedIn(
    navController: NavHostController,
    localLoginState: MutableState<Boolean?>,
    uiState: State<AuthUiState>
) {
    if (localLoginState.value != false) return

    if (uiState.value.loginSuccess) {
        navController.navigate(Screen.Camera.route) {
            popUpTo(Screen.LoginEntry.route) {
                inclusive = true
            }
        }
    }
}
