package com.jason.aismartcount.ui.navigation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.jason.aismartcount.data.api.SessionEventBus

/** The account routes as the app's graph joins them, with a plain camera page in place of the camera. */
@Composable
fun AuthGraph(nav: NavHostController, start: String) {
    val context = LocalContext.current
    LaunchedEffect(nav) { SessionEventBus.events.collect(SessionEventCollector(context, nav)) }
    val phone = listOf(navArgument("phone") { type = NavType.StringType })
    val phoneAndCode = phone + navArgument("code") { type = NavType.StringType }
    NavHost(nav, startDestination = start) {
        composable(Screen.Camera.route) { Text("相机页") }
        composable(Screen.PrivacyGate.route) { with(PrivacyGateDestination(nav)) { invoke(it) } }
        composable(Screen.LoginEntry.route) { with(LoginEntryDestination(nav)) { invoke(it) } }
        composable(Screen.Login.route) { Text("短信登录页") }
        composable(Screen.UserAgreement.route) { UserAgreementDestination(nav)(this, it) }
        composable(Screen.PrivacyPolicy.route) { with(PrivacyPolicyDestination(nav)) { invoke(it) } }
    }
}
