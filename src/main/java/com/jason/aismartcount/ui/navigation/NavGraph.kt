package com.jason.aismartcount.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.jason.aismartcount.data.api.SessionEventBus

private const val AUTH_PAGE_SHOW_TIMEOUT_MS = 2000L

@Composable
fun NavGraph(
    navController: NavHostController,
    startDestination: String = Screen.PrivacyGate.route
) {
    // Read during composition and handed to the session collector below, which cannot read
    // composition locals itself.
    val context = androidx.compose.ui.platform.LocalContext.current

    // 监听 Session 事件
    LaunchedEffect(navController) {
        // Collection runs for as long as NavGraph stays composed and restarts only when
        // navController changes. The context captured here is not refreshed if LocalContext
        // changes while the same controller is kept.
        SessionEventBus.events.collect(SessionEventCollector(context, navController))
    }

    // Unless the caller overrides startDestination, the back stack always begins at PrivacyGate,
    // so every other screen is reached through it.
    NavHost(navController = navController, startDestination = startDestination) {
        // ── 入口（隐私弹窗拦截） ──────────────────────────────
        composable(Screen.PrivacyGate.route) {
            PrivacyGateDestination(navController = navController)
        }

        // ── 登录流程 ────────────────────────────────────────────
        composable(Screen.LoginEntry.route) {
            LoginEntryDestination(navController = navController)
        }

        composable(Screen.Login.route) {
            LoginDestination(navController = navController)
        }

        // phone has no default and is not nullable, so every navigation to this route must supply
        // it.
        composable(
            route = Screen.VerificationCode.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType })
        ) {
            VerificationCodeDestination(navController = navController)
        }

        // Unlike the other phone arguments, this one is nullable with an empty default, so
        // PasswordLogin can be opened without a phone number and then receives "" rather than
        // null.
        composable(
            route = Screen.PasswordLogin.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType; nullable = true; defaultValue = "" })
        ) {
            PasswordLoginDestination(navController = navController)
        }

        // ── 注册流程 ────────────────────────────────────────────
        composable(Screen.Register.route) {
            RegisterDestination(navController = navController)
        }

        composable(
            route = Screen.RegisterVerificationCode.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType })
        ) {
            RegisterVerificationCodeDestination(navController = navController)
        }

        // Both phone and code are required here, so the set-password step can only be reached with
        // values carried over from the verification step.
        composable(
            route = Screen.RegisterSetPassword.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType }, navArgument("code") { type = NavType.StringType })
        ) {
            RegisterSetPasswordDestination(navController = navController)
        }

        // ── 忘记密码流程 ────────────────────────────────────────
        composable(Screen.ForgotPassword.route) {
            ForgotPasswordDestination(navController = navController)
        }

        composable(
            route = Screen.ForgotPasswordVerificationCode.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType })
        ) {
            ForgotPasswordVerificationCodeDestination(navController = navController)
        }

        // Same required phone and code pair as the registration set-password route.
        composable(
            route = Screen.ForgotPasswordSetPassword.route,
            arguments = listOf(navArgument("phone") { type = NavType.StringType }, navArgument("code") { type = NavType.StringType })
        ) {
            ForgotPasswordSetPasswordDestination(navController = navController)
        }

        // ── 主界面 ──────────────────────────────────────────────
        composable(Screen.Camera.route) {
            CameraDestination(navController = navController)
        }

        composable(Screen.History.route) {
            HistoryDestination(navController = navController)
        }

        composable(
            route = Screen.HistoryDetail.route,
            arguments = listOf(navArgument("recordId") { type = NavType.StringType })
        ) {
            HistoryDetailDestination(navController = navController)
        }

        composable(Screen.Settings.route) {
            SettingsDestination(navController = navController)
        }

        composable(Screen.AboutUs.route) {
            AboutUsDestination(navController = navController)
        }

        composable(Screen.FormCreation.route) {
            FormCreationDestination(navController = navController)
        }

        composable(Screen.FormHistory.route) {
            FormHistoryDestination(navController = navController)
        }

        composable(
            route = Screen.FormDetail.route,
            arguments = listOf(navArgument("formId") { type = NavType.StringType })
        ) {
            FormDetailDestination(navController = navController)
        }

        composable(Screen.CategorySettings.route) {
            CategorySettingsDestination(navController = navController)
        }

        composable(Screen.Feedback.route) {
            FeedbackDestination(navController = navController)
        }

        composable(Screen.CustomerServiceWeChat.route) {
            CustomerServiceWeChatDestination(navController = navController)
        }

        composable(Screen.UserAgreement.route) {
            UserAgreementDestination(navController = navController)
        }

        composable(Screen.PrivacyPolicy.route) {
            PrivacyPolicyDestination(navController = navController)
        }

        composable(
            route = Screen.Note.route,
            arguments = listOf(navArgument("countConvertId") { type = NavType.StringType })
        ) {
            NoteDestination(navController = navController)
        }

        composable(Screen.AppUpdate.route) {
            AppUpdateDestination(navController = navController)
        }

        composable(Screen.Tutorial.route) {
            TutorialDestination(navController = navController)
        }

        composable(Screen.MessageNotifications.route) {
            MessageNotificationsDestination(navController = navController)
        }

        composable(
            route = Screen.FeedbackMessageDetail.route,
            arguments = listOf(navArgument("feedbackId") { type = NavType.StringType })
        ) {
            FeedbackMessageDetailDestination(navController = navController)
        }

        composable(
            route = Screen.OfficialNotificationDetail.route,
            arguments = listOf(navArgument("notificationId") { type = NavType.StringType })
        ) {
            OfficialNotificationDetailDestination(navController = navController)
        }

        // The url value is placed inside the route, so it has to be encoded before navigating; a
        // raw '/', '?' or '&' would stop the route from matching.
        composable(
            route = Screen.OfficialNotificationWeb.route,
            arguments = listOf(navArgument("url") { type = NavType.StringType })
        ) {
            OfficialNotificationWebDestination(navController = navController)
        }

        composable(Screen.MembershipCenter.route) {
            MembershipCenterDestination(navController = navController)
        }

        composable(Screen.MembershipOrders.route) {
            MembershipOrdersDestination(navController = navController)
        }
    }
}
