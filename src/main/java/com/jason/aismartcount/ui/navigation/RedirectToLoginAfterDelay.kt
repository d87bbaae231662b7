/*
 * Waits out a timeout, then falls back to the Login screen if the one-click auth page never
 * appeared and nothing is loading.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.jason.aismartcount.ui.viewmodel.AuthUiState
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import com.jason.aismartcount.utils.OneClickLoginManager
import kotlinx.coroutines.delay

internal suspend fun redirectToLoginAfterDelay(
    oneClickLoginManager: OneClickLoginManager,
    authViewModel: AuthViewModel,
    navController: NavHostController,
    localLoginState: MutableState<Boolean?>,
    sdkInitState: State<Boolean?>,
    authPageShown: State<Boolean>,
    uiState: State<AuthUiState>
) {
    // The wait only starts when local login is false, the SDK is ready, the page isn't shown and
    // nothing is loading.
    if (localLoginState.value != false) return

    if (sdkInitState.value != true) return

    if (authPageShown.value) return

    if (uiState.value.isLoading) return

    // After the wait, the state is read again from the manager and view model, so a page shown or
    // a load started meanwhile cancels the redirect.
    delay(AUTH_PAGE_SHOW_TIMEOUT_MS)

    // Fall back to the regular login screen if the auth page still hasn't appeared
    if (!oneClickLoginManager.authPageShown.value &&
        !authViewModel.uiState.value.isLoading
    ) {
        navController.navigate(Screen.Login.route) {
            popUpTo(Screen.LoginEntry.route) { inclusive = true }
        }
    }
}
