/*
 * Builds the account part of the navigation graph for tests, plus a driver that acts on it the way
 * a user would. AuthGraph registers each account destination with its arguments and collects
 * session events for as long as the graph is composed, so a replaced or invalid session can move
 * it to login. GraphDriver sets the graph as the activity's content through show, which must be
 * called first because it assigns nav. Its other methods read or move that controller on the idle
 * main thread, or find nodes by text or role.
 */
package com.jason.aismartcount.ui.navigation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.jason.aismartcount.data.api.SessionEventBus
import com.jason.aismartcount.ui.screen.waitLooping
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The account routes as the app's graph joins them, with a plain camera page in place of the camera. */
@Composable
fun AuthGraph(nav: NavHostController, start: String) {
    val context = LocalContext.current
    // On the main thread, as the app's effects run; the test's own effect dispatcher would resume the
    // collector on the network thread that emits.
    LaunchedEffect(nav) {
        withContext(Dispatchers.Main) { SessionEventBus.events.collect(SessionEventCollector(context, nav)) }
    }
    // Shared argument lists: the code pages take the phone, and the set-password pages take the
    // phone and its code.
    val phone = listOf(navArgument("phone") { type = NavType.StringType })
    val phoneAndCode = phone + navArgument("code") { type = NavType.StringType }
    NavHost(nav, startDestination = start) {
        // A text-only page under the camera route, which tests wait for as the place a signed-in
        // user lands.
        composable(Screen.Camera.route) { Text("相机页") }
        composable(Screen.PrivacyGate.route) { with(PrivacyGateDestination(nav)) { invoke(it) } }
        composable(Screen.LoginEntry.route) { with(LoginEntryDestination(nav)) { invoke(it) } }
        // Both call forms pass the composable's AnimatedContentScope and back-stack entry to the
        // destination's invoke.
        composable(Screen.Login.route) { LoginDestination(nav)(this, it) }
        composable(Screen.VerificationCode.route, phone) { VerificationCodeDestination(nav)(this, it) }
        // Here the phone is optional with an empty default, so PasswordLogin.createRoute() with no
        // phone also resolves.
        composable(
            Screen.PasswordLogin.route,
            listOf(navArgument("phone") { type = NavType.StringType; nullable = true; defaultValue = "" })
        ) { PasswordLoginDestination(nav)(this, it) }
        composable(Screen.Register.route) { RegisterDestination(nav)(this, it) }
        composable(Screen.RegisterVerificationCode.route, phone) { with(RegisterVerificationCodeDestination(nav)) { invoke(it) } }
        composable(Screen.RegisterSetPassword.route, phoneAndCode) { with(RegisterSetPasswordDestination(nav)) { invoke(it) } }
        composable(Screen.ForgotPassword.route) { with(ForgotPasswordDestination(nav)) { invoke(it) } }
        composable(Screen.ForgotPasswordVerificationCode.route, phone) { with(ForgotPasswordVerificationCodeDestination(nav)) { invoke(it) } }
        composable(Screen.ForgotPasswordSetPassword.route, phoneAndCode) { with(ForgotPasswordSetPasswordDestination(nav)) { invoke(it) } }
        composable(Screen.UserAgreement.route) { UserAgreementDestination(nav)(this, it) }
        composable(Screen.PrivacyPolicy.route) { with(PrivacyPolicyDestination(nav)) { invoke(it) } }
    }
}

/** Shows [AuthGraph] in the test's activity and drives it as a user would. */
class GraphDriver(private val compose: AndroidComposeTestRule<*, *>) {
    /**
     * Assigned inside show's content. Using the driver before show throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nav: NavHostController

    fun show(start: String) {
        compose.setContent {
            nav = rememberNavController()
            AuthGraph(nav, start)
        }
        // Waits so that nav is assigned and the start page is composed before any other call.
        compose.waitForIdle()
    }

    /**
     * runOnIdle reads the route only after pending recomposition and navigation have settled.
     */
    fun route() = compose.runOnIdle { nav.currentBackStackEntry?.destination?.route }

    /**
     * mapNotNull skips entries whose destination has no route, which leaves only page routes.
     */
    fun backStack() = compose.runOnIdle { nav.currentBackStack.value.mapNotNull { it.destination.route } }

    fun navigate(route: String) = compose.runOnIdle { nav.navigate(route) }

    /**
     * Polls the current route for up to 10 s.
     */
    fun waitForRoute(route: String) = compose.waitLooping(10_000) { route() == route }

    /**
     * With substring set, a test can match part of a longer message.
     */
    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Replaces the text of the [index]th editable field on screen. */
    fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    /** Types the captcha's text once its image is on screen, and confirms. */
    fun answerCaptcha(text: () -> String) {
        // Waits for the captcha image, found by its content description.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("图形验证码").fetchSemanticsNodes().isNotEmpty() }
        val fields = compose.onAllNodes(hasSetTextAction())
        // The captcha's input is taken to be the last editable node on screen. text() is called
        // only now, so it reads the server's log after the captcha was issued.
        fields[fields.fetchSemanticsNodes().size - 1].performTextReplacement(text())
        click("确定")
    }

    /**
     * The agreement checkbox is taken to be the only toggleable node.
     */
    fun tickAgreement() = compose.onNode(isToggleable()).performClick()
}
