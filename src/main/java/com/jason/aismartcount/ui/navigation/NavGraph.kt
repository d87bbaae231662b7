/*
 * Builds the app's Compose navigation host: every screen route is registered here and mapped to a
 * destination object, and a session event listener runs alongside it. Routes that carry values
 * declare string arguments, which the destinations read from the back stack entry. Most
 * destinations are called with the composable's animated scope and the back stack entry, using
 * either the with { invoke(it) } form or the invoke(this, it) form. Camera and History are called
 * as plain composables. Session events are collected for as long as the graph stays composed,
 * using the same controller the routes use.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.jason.aismartcount.data.api.SessionEventBus

/**
 * Expressed in milliseconds, so 2000L is two seconds; internal visibility lets other files in this
 * module read it.
 */
internal const val AUTH_PAGE_SHOW_TIMEOUT_MS = 2000L

/**
 * Starts at the privacy gate unless the caller passes another route, which must be one of the
 * routes registered below.
 */
@Composable
fun NavGraph(
    navController: NavHostController,
    startDestination: String = Screen.PrivacyGate.route
) {
    // The context is read here during composition because LocalContext.current cannot be read
    // inside the coroutine body of LaunchedEffect.
    val context = LocalContext.current

    // 监听 Session 事件
    LaunchedEffect(navController) {
        // Keyed on navController, so collection restarts if a new controller is passed and is
        // cancelled when NavGraph leaves composition; SessionEventCollector receives each event
        // together with the context and controller it needs to react.
        SessionEventBus.events.collect(SessionEventCollector(context, navController))
    }

    // Each composable block below pairs a route pattern with its destination; argument names must
    // match the placeholders in the corresponding Screen route.
    NavHost(navController = navController, startDestination = startDestination) {
        // ── 入口（隐私弹窗拦截） ──────────────────────────────
        composable(Screen.PrivacyGate.route) {
            // Inside with, the destination becomes a receiver, so invoke(it) gets the animated
            // scope implicitly and the back stack entry explicitly.
            with(PrivacyGateDestination(navController = navController)) { invoke(it) }
        }

        // ── 登录流程 ────────────────────────────────────────────
        composable(Screen.LoginEntry.route) {
            with(LoginEntryDestination(navController = navController)) { invoke(it) }
        }

        composable(Screen.Login.route) {
            // Same call as the with form, with the animated scope passed explicitly as this.
            LoginDestination(navController = navController).invoke(this, it)
        }

        composable(
            route = Screen.VerificationCode.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType })
        ) {
            // phone is a required string with no default, so this screen can only be opened with a
            // phone value in the route.
            VerificationCodeDestination(navController = navController).invoke(this, it)
        }

        composable(
            route = Screen.PasswordLogin.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType; nullable = true; defaultValue = "" })
        ) {
            PasswordLoginDestination(navController = navController).invoke(this, it)
        }

        // ── 注册流程 ────────────────────────────────────────────
        composable(Screen.Register.route) {
            RegisterDestination(navController = navController).invoke(this, it)
        }

        composable(
            route = Screen.RegisterVerificationCode.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType })
        ) {
            with(RegisterVerificationCodeDestination(navController = navController)) { invoke(it) }
        }

        composable(
            route = Screen.RegisterSetPassword.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType }, navArgument("code") { type = NavType.StringType })
        ) {
            // Both phone and code are required strings here, so navigating to this route needs
            // both values filled in.
            with(RegisterSetPasswordDestination(navController = navController)) { invoke(it) }
        }

        // ── 忘记密码流程 ────────────────────────────────────────
        composable(Screen.ForgotPassword.route) {
            with(ForgotPasswordDestination(navController = navController)) { invoke(it) }
        }

        composable(
            route = Screen.ForgotPasswordVerificationCode.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType })
        ) {
            with(ForgotPasswordVerificationCodeDestination(navController = navController)) { invoke(it) }
        }

        composable(
            route = Screen.ForgotPasswordSetPassword.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType }, navArgument("code") { type = NavType.StringType })
        ) {
            // Mirrors the registration set-password route, with the same two required arguments.
            with(ForgotPasswordSetPasswordDestination(navController = navController)) { invoke(it) }
        }

        // ── 主界面 ──────────────────────────────────────────────
        composable(Screen.Camera.route) {
            // Called as an ordinary composable, without the animated scope or back stack entry,
            // unlike most destinations here.
            CameraDestination(navController = navController)
        }

        composable(Screen.History.route) {
            HistoryDestination(navController = navController)
        }

        composable(
            route = Screen.HistoryDetail.route,
            arguments = listOf(navArgument("recordId") { type = NavType.StringType })
        ) {
            // The back stack entry is passed by name so the destination can read recordId from its
            // arguments.
            HistoryDetailDestination(navController = navController, backStackEntry = it)
        }

        composable(Screen.Settings.route) {
            SettingsDestination(navController = navController).invoke(this, it)
        }

        composable(Screen.AboutUs.route) {
            AboutUsDestination(navController = navController).invoke(this, it)
        }

        composable(Screen.FormCreation.route) {
            FormCreationDestination(navController = navController).invoke(this, it)
        }

        composable(Screen.FormHistory.route) {
            FormHistoryDestination(navController = navController).invoke(this, it)
        }

        composable(
            route = Screen.FormDetail.route,
            arguments = listOf(navArgument("formId") { type = NavType.StringType })
        ) {
            FormDetailDestination(navController = navController).invoke(this, it)
        }

        composable(Screen.CategorySettings.route) {
            CategorySettingsDestination(navController = navController).invoke(this, it)
        }

        composable(Screen.Feedback.route) {
            FeedbackDestination(navController = navController).invoke(this, it)
        }

        composable(Screen.CustomerServiceWeChat.route) {
            CustomerServiceWeChatDestination(navController = navController).invoke(this, it)
        }

        composable(Screen.UserAgreement.route) {
            UserAgreementDestination(navController = navController).invoke(this, it)
        }

        composable(Screen.PrivacyPolicy.route) {
            with(PrivacyPolicyDestination(navController = navController)) { invoke(it) }
        }

        composable(
            route = Screen.Note.route,
            arguments = listOf(navArgument("countConvertId") { type = NavType.StringType })
        ) {
            // countConvertId is declared as a string, so any numeric id arrives as text and has to
            // be parsed by the reader.
            with(NoteDestination(navController = navController)) { invoke(it) }
        }

        composable(Screen.AppUpdate.route) {
            with(AppUpdateDestination(navController = navController)) { invoke(it) }
        }

        composable(Screen.Tutorial.route) {
            with(TutorialDestination(navController = navController)) { invoke(it) }
        }

        composable(Screen.MessageNotifications.route) {
            with(MessageNotificationsDestination(navController = navController)) { invoke(it) }
        }

        composable(
            route = Screen.FeedbackMessageDetail.route,
            arguments = listOf(navArgument("feedbackId") { type = NavType.StringType })
        ) {
            with(FeedbackMessageDetailDestination(navController = navController)) { invoke(it) }
        }

        composable(
            route = Screen.OfficialNotificationDetail.route,
            arguments = listOf(navArgument("notificationId") { type = NavType.StringType })
        ) {
            with(OfficialNotificationDetailDestination(navController = navController)) { invoke(it) }
        }

        // Because url is a route argument, a value containing characters such as '/' or '?' has to
        // be URI-encoded when the route is built, or it will not match this pattern.
        composable(
            route = Screen.OfficialNotificationWeb.route,
            arguments = listOf(navArgument("url") { type = NavType.StringType })
        ) {
            OfficialNotificationWebDestination(navController = navController).invoke(this, it)
        }

        composable(Screen.MembershipCenter.route) {
            MembershipCenterDestination(navController = navController).invoke(this, it)
        }

        composable(Screen.MembershipOrders.route) {
            // The last registration; any route added to Screen also needs an entry here, or
            // navigating to it fails because the graph has no matching destination.
            MembershipOrdersDestination(navController = navController).invoke(this, it)
        }
    }
}
