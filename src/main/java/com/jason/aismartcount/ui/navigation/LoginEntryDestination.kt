/*
 * Decides where the user lands at login time while showing only a spinner. Several
 * LaunchedEffects, each keyed on collected state, hand that state to helpers named for their step.
 * These steps load the stored login state, redirect to Camera, initialise one-click login, react
 * to its SDK state, follow a successful login, react to a one-click failure and redirect after a
 * delay.
 */
package com.jason.aismartcount.ui.navigation

import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AuthRepository
import com.jason.aismartcount.ui.viewmodel.AuthViewModel
import com.jason.aismartcount.ui.viewmodel.AuthViewModelFactory
import com.jason.aismartcount.utils.OneClickLoginManager

/**
 * 登录入口：本地已有 token 直接进相机；否则尝试运营商一键登录；不可用、失败或授权页未出现时进短信登录页。
 */
class LoginEntryDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val context = LocalContext.current
        // The activity may be null here, and it is passed only to the SDK state handler.
        val activity = LocalActivity.current
        // Both managers are remembered per context, so recomposition reuses the same instances the
        // effects were started with.
        val userManager = remember(context) { UserManager(context) }
        val oneClickLoginManager = remember(context) { OneClickLoginManager(context) }
        val authViewModel: AuthViewModel = viewModel(factory = AuthViewModelFactory(AuthRepository(), userManager))

        // null until the stored token has been read.
        val localLoginState = remember { mutableStateOf<Boolean?>(null) }
        // Collecting these flows as state means each change recomposes and restarts the effects
        // keyed on it.
        val sdkInitState = oneClickLoginManager.sdkInitState.collectAsState()
        val authPageShown = oneClickLoginManager.authPageShown.collectAsState()
        val uiState = authViewModel.uiState.collectAsState()
        val oneClickFailed = authViewModel.oneClickLoginFailed.collectAsState()

        // Keyed on Unit, so the stored state is loaded once, when the entry first composes.
        LaunchedEffect(Unit) { LocalLoginStateLoader(userManager, localLoginState)() }
        // Runs again once localLoginState changes from null, so the camera redirect and the SDK
        // init both see the loaded value, always in this order.
        LaunchedEffect(localLoginState.value) {
            CameraRedirect(navController, localLoginState)()
            OneClickLoginInit(oneClickLoginManager, localLoginState, sdkInitState)()
        }
        LaunchedEffect(localLoginState.value, sdkInitState.value) {
            handleSdkInitState(activity, oneClickLoginManager, navController, authViewModel, localLoginState, sdkInitState)
        }
        LaunchedEffect(localLoginState.value, uiState.value.loginSuccess) {
            navigateToCameraIfLoggedIn(navController, localLoginState, uiState)
        }
        LaunchedEffect(localLoginState.value, oneClickFailed.value) {
            navigateToLoginIfOneClickFailed(navController, authViewModel, localLoginState, oneClickFailed)
        }
        // Restarting on any of the three keys cancels the previous run of this effect, so a wait
        // in progress begins again.
        LaunchedEffect(localLoginState.value, sdkInitState.value, authPageShown.value) {
            redirectToLoginAfterDelay(
                oneClickLoginManager, authViewModel, navController, localLoginState,
                sdkInitState, authPageShown, uiState
            )
        }

        // While the effects decide, this destination draws nothing but a centred progress
        // indicator.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }
}
