/*
 * Sends a locally logged-in user from the login entry screen to the camera screen, leaving login
 * entry off the back stack.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class CameraRedirect(
    private val navController: NavHostController,
    private val localLoginState: MutableState<Boolean?>
) {

    operator fun invoke() {
        // Null means the flag is not loaded yet, so only true navigates and an early call does
        // nothing.
        if (localLoginState.value == true) {
            navController.navigate(Screen.Camera.route) {
                popUpTo(Screen.LoginEntry.route) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
