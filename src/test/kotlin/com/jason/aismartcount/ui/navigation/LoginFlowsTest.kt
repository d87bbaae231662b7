/*
 * Walks the sign-in, register and reset pages through GraphDriver against the test server,
 * checking validation messages, server rate limits and where each flow lands. Tests read SMS codes
 * and captcha texts from the server's issued log. They move the server clock forward to get past
 * its send cooldown. Each test ends by checking the stored token or the route it landed on.
 */
package com.jason.aismartcount.ui.navigation

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.jason.aismartcount.HostRule
import com.jason.aismartcount.data.manager.UserManager
import com.jason.aismartcount.data.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.smsCodeFor

/** The sign-in pages: SMS code, password with captcha, register, forgot password, and their rules. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowsTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = GraphDriver(compose)
    /**
     * A getter, so every read fetches the current token. null means signed out.
     */
    private val token get() = runBlocking { UserManager(host.context).getToken() }

    /**
     * Throws NullPointerException if no code was sent to the phone.
     */
    private fun code(phone: String) = host.server.smsCodeFor(phone)!!

    /**
     * Returns a lambda, so the log is read only when answerCaptcha calls it, after the captcha is
     * on screen. It takes the latest captcha entry and the text after its last space.
     */
    private fun lastCaptchaText() = { host.server.issued.last { it.startsWith("captcha ") }.substringAfterLast(' ') }

    /** Sends a code for [phone] from elsewhere and lets the server's 60 s cooldown pass. */
    private fun codeSentElsewhere(phone: String) = runBlocking {
        AuthRepository().sendVerificationCode(phone).getOrThrow()
        // 61,000 ms is one second past the 60 s cooldown, so the next send is not refused as too
        // frequent.
        host.server.clockOffsetMs += 61_000
    }

    @Test
    fun smsLoginNeedsValidPhoneAndAgreementThenShowsWrongCodeAndSignsIn() {
        val phone = "13800138000"
        app.show(Screen.Login.route)
        // Seven digits is too short for a phone number.
        app.type(0, "1380013")
        app.click("确认")
        app.waitForText("手机号格式不正确")

        app.type(0, phone)
        app.click("确认")
        // The agreement was not ticked, so confirming asks for it first, and no code has been sent
        // yet.
        app.waitForText("服务协议及隐私政策")
        assertNull(host.server.smsCodeFor(phone))
        app.click("同意 并登录")
        app.waitForRoute(Screen.VerificationCode.route)
        // The 60 s cooldown holds back another code.
        compose.onNodeWithText("秒后重新获取", substring = true).assertIsNotEnabled()

        // Picks a code that is sure to be wrong: 111111 if the real one is 000000, otherwise
        // 000000.
        app.type(0, if (code(phone) == "000000") "111111" else "000000")
        app.waitForText("验证码错误或已过期")
        app.type(0, code(phone))
        // Entering the right code signs in without another tap.
        app.waitForRoute(Screen.Camera.route)
        assertNotNull(token)
        // No sign-in page remains under the camera.
        assertEquals(listOf(Screen.Camera.route), app.backStack())
    }

    @Test
    fun codeStillCoolingDownOnTheServerIsNotSentAgain() {
        val phone = "13800138001"
        // Sends the code outside the UI, so the server's cooldown is already running when the page
        // asks.
        runBlocking { AuthRepository().sendVerificationCode(phone).getOrThrow() }
        app.show(Screen.Login.route)
        app.tickAgreement()
        app.type(0, phone)
        app.click("确认")

        app.waitForText("发送过于频繁", substring = true)
        // The refusal keeps the user on the login page.
        assertEquals(Screen.Login.route, app.route())
        // Asking again within the cooldown opens the code page without another send.
        app.click("确认")
        app.waitForRoute(Screen.VerificationCode.route)
        // The server still shows only one send for this phone.
        assertEquals(1, host.server.issued.count { it.startsWith("sms $phone ") })
    }

    @Test
    fun thirdCodeOfTheDayNeedsTheCaptcha() {
        val phone = "13800138002"
        // Two sends, each followed by the clock skip, so the third send from the UI needs a
        // captcha.
        codeSentElsewhere(phone)
        codeSentElsewhere(phone)
        app.show(Screen.Login.route)
        app.tickAgreement()
        app.type(0, phone)
        app.click("确认")

        app.waitForText("请输入图形验证码")
        app.answerCaptcha(lastCaptchaText())
        app.waitForRoute(Screen.VerificationCode.route)
        // The answered captcha let the third send through.
        assertEquals(3, host.server.issued.count { it.startsWith("sms $phone ") })
    }

    @Test
    fun passwordLoginAsksForCaptchaAfterThreeWrongPasswords() {
        val phone = "13800138003"
        host.server.newUser(phone, "abc12345")
        // Three wrong passwords, so the next login is expected to require a captcha.
        repeat(3) { runBlocking { AuthRepository().loginWithPassword(phone, "wrong123") } }
        app.show(Screen.Camera.route)
        app.navigate(Screen.PasswordLogin.createRoute(phone))
        // Field 0 holds the phone taken from the route, and field 1 is the password.
        app.type(1, "abc12345")
        app.click("登录")

        app.waitForText("请输入图形验证码")
        app.answerCaptcha(lastCaptchaText())
        app.waitForRoute(Screen.Camera.route)
        assertNotNull(token)
    }

    @Test
    fun registerChecksThePhoneAndThePasswordRule() {
        host.server.newUser("13800138004", "abc12345")
        app.show(Screen.Camera.route)
        app.navigate(Screen.Register.route)
        app.tickAgreement()
        app.type(0, "13800138004")
        app.click("获取验证码")
        // A phone that already has an account cannot register.
        app.waitForText("账号已存在，请直接登录")

        val phone = "13800138005"
        app.type(0, phone)
        app.click("获取验证码")
        app.waitForRoute(Screen.RegisterVerificationCode.route)
        app.type(0, code(phone))
        app.waitForRoute(Screen.RegisterSetPassword.route)

        // A password of digits only breaks the rule that also needs letters, so registration is
        // refused.
        app.type(0, "12345678")
        app.type(1, "12345678")
        app.click("完成注册")
        app.waitForText("密码需8-20位，包含数字和字母，不能包含手机号，且两次输入一致")
        app.type(0, "abc12345")
        app.type(1, "abc12345")
        app.click("完成注册")
        app.waitForRoute(Screen.Camera.route)
        // The server stored the password set on this page.
        assertEquals("abc12345", host.server.users[phone]!!.password)
        assertNotNull(token)
    }

    @Test
    fun forgotPasswordEndsOnPasswordLoginWithThePhoneFilledIn() {
        val phone = "13800138006"
        host.server.newUser(phone, "old12345")
        app.show(Screen.Camera.route)
        // No phone in the route; the forgot-password flow below fills it in.
        app.navigate(Screen.PasswordLogin.createRoute())
        app.click("忘记密码")
        app.waitForRoute(Screen.ForgotPassword.route)
        app.type(0, phone)
        app.click("下一步")
        app.waitForRoute(Screen.ForgotPasswordVerificationCode.route)
        // The code may reach the server after the page opens, so the test waits for it before
        // code() reads it.
        compose.waitUntil(5_000) { host.server.smsCodeFor(phone) != null }
        app.type(0, code(phone))
        app.waitForRoute(Screen.ForgotPasswordSetPassword.route)
        app.type(0, "new12345")
        app.type(1, "new12345")
        app.click("完成")

        app.waitForRoute(Screen.PasswordLogin.route)
        // The phone appears on the password page.
        app.waitForText(phone)
        app.type(1, "new12345")
        app.click("登录")
        app.waitForRoute(Screen.Camera.route)
    }
}
