// Stand-in server (see StandInServer): accounts, SMS codes, captchas and access tokens.
package standin.server

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse

private class SmsCode(val value: String, val issuedAt: Long) {
    @Volatile var used = false
}

private class AuthState {
    val codes = ConcurrentHashMap<String, SmsCode>()
    val sendTimes = ConcurrentHashMap<String, MutableList<Long>>()
    val captchas = ConcurrentHashMap<String, String>()
    val failedPasswords = ConcurrentHashMap<String, Int>()
}

private val StandInServer.auth: AuthState get() = stateOf { AuthState() }

private const val CODE_TTL_MS = 5 * 60 * 1000L
private const val SEND_COOLDOWN_MS = 60 * 1000L
/** From the third code for one phone within a day on, the sender must solve a captcha. */
private const val FREE_SENDS_PER_DAY = 2
/** After this many wrong passwords for one phone, password login needs a captcha. */
private const val FREE_PASSWORD_FAILURES = 3

private val PHONE = Regex("^1\\d{10}$")

/** 8-20 characters with digits and letters, not containing the phone number. */
private fun passwordProblem(phone: String, password: String): String? = when {
    password.length !in 8..20 -> "密码需8-20位"
    !password.any { it.isDigit() } || !password.any { it.isLetter() } -> "密码需包含数字和字母"
    password.contains(phone) -> "密码不能包含手机号"
    else -> null
}

/** Takes a captcha id and text; each captcha is good for one try. */
private fun StandInServer.solveCaptcha(id: String?, text: String?): Boolean {
    if (id.isNullOrBlank() || text.isNullOrBlank()) return false
    val expected = auth.captchas.remove(id) ?: return false
    return expected.equals(text.trim(), ignoreCase = true)
}

/** Checks the phone's latest SMS code; [consume] makes it single-use. */
private fun StandInServer.checkCode(phone: String, code: String?, consume: Boolean): Boolean {
    val sms = auth.codes[phone] ?: return false
    if (sms.used || now() - sms.issuedAt > CODE_TTL_MS || sms.value != code?.trim()) return false
    if (consume) sms.used = true
    return true
}

private fun captchaImage(text: String): ByteArray {
    val image = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, image.width, image.height)
    g.color = Color(0x33, 0x33, 0x99)
    g.font = Font(Font.MONOSPACED, Font.BOLD, 28)
    g.drawString(text, 12, 32)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

private fun StandInServer.loginFailure(message: String): MockResponse =
    ok(mapOf("success" to false, "message" to message, "data" to null))

private fun StandInServer.loginSuccess(user: StandInServer.User, message: String = "登录成功"): MockResponse =
    ok(mapOf("success" to true, "message" to message, "data" to loginData(openSession(user))))

/** The one-click token the carrier stand-in hands out: base64url("onekey|<phone>|<nonce>"). */
private fun phoneFromOneClickToken(token: String): String? = runCatching {
    val parts = String(Base64.getUrlDecoder().decode(token)).split('|')
    parts[1].takeIf { parts.size == 3 && parts[0] == "onekey" && PHONE.matches(it) }
}.getOrNull()

internal fun StandInServer.authRoutes() {
    route("GET", "/api/v1/auth/captcha") {
        val id = randomId("cap_", 8)
        val alphabet = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        val text = (1..4).map { alphabet[randomDigits(2).toInt() % alphabet.length] }.joinToString("")
        auth.captchas[id] = text
        log("captcha $id $text")
        bytes(200, "image/png", captchaImage(text), "X-Captcha-ID" to id)
    }

    route("POST", "/api/v1/auth/verify-captcha") { call ->
        val body = call.json()
        val id = body.get("captcha_id")?.asString
        val expected = id?.let { auth.captchas[it] }
        ok(mapOf("success" to (expected != null && expected.equals(body.get("captcha_code")?.asString?.trim(), true))))
    }

    route("GET", "/api/v1/auth/check-phone") { call ->
        val phone = call.query("phone").orEmpty()
        if (!PHONE.matches(phone)) json(400, mapOf("detail" to "手机号格式不正确"))
        else ok(mapOf("can_register" to !users.containsKey(phone)))
    }

    route("POST", "/api/v1/auth/send-verification-code") { call ->
        val body = call.json()
        val phone = body.get("phone")?.asString.orEmpty()
        if (!PHONE.matches(phone)) return@route json(400, mapOf("detail" to "手机号格式不正确"))
        val now = now()
        val times = auth.sendTimes.getOrPut(phone) { mutableListOf() }
        synchronized(times) {
            times.removeAll { now - it > 24 * 3600 * 1000L }
            val last = times.lastOrNull()
            if (last != null && now - last < SEND_COOLDOWN_MS) {
                val wait = ((SEND_COOLDOWN_MS - (now - last)) / 1000).coerceAtLeast(1)
                return@route json(429, mapOf("detail" to "发送过于频繁", "retry_after" to wait))
            }
            if (times.size >= FREE_SENDS_PER_DAY &&
                !solveCaptcha(body.get("captcha_id")?.asString, body.get("captcha_code")?.asString)
            ) {
                return@route json(400, mapOf("detail" to "需要图形验证码"))
            }
            times += now
        }
        val code = randomDigits(6)
        auth.codes[phone] = SmsCode(code, now)
        log("sms $phone $code")
        ok(mapOf("success" to true, "message" to "验证码已发送", "data" to mapOf("phone" to phone, "expires_in" to CODE_TTL_MS / 1000)))
    }

    route("POST", "/api/v1/auth/verify-verification-code") { call ->
        val body = call.json()
        val phone = body.get("phone_number")?.asString.orEmpty()
        if (checkCode(phone, body.get("code")?.asString, consume = false)) ok(mapOf("success" to true))
        else json(400, mapOf("detail" to "验证码错误或已过期"))
    }

    route("POST", "/api/v1/auth/login") { call ->
        val body = call.json()
        val phone = body.get("phone")?.asString.orEmpty()
        val password = body.get("password")?.asString
        if (password == null) {
            // SMS login: a new phone gets an account.
            if (!checkCode(phone, body.get("code")?.asString, consume = true)) {
                return@route loginFailure("验证码错误或已过期")
            }
            return@route loginSuccess(newUser(phone, null))
        }
        val failures = auth.failedPasswords[phone] ?: 0
        if (failures >= FREE_PASSWORD_FAILURES &&
            !solveCaptcha(body.get("captcha_id")?.asString, body.get("captcha_code")?.asString)
        ) {
            return@route loginFailure("请输入正确的图形验证码")
        }
        val user = users[phone]
        if (user == null || user.password == null || user.password != password) {
            auth.failedPasswords[phone] = failures + 1
            return@route loginFailure("手机号或密码错误")
        }
        auth.failedPasswords.remove(phone)
        loginSuccess(user)
    }

    route("POST", "/api/v1/auth/phone-auth-login") { call ->
        val phone = phoneFromOneClickToken(call.json().get("token")?.asString.orEmpty())
            ?: return@route loginFailure("一键登录校验失败")
        loginSuccess(newUser(phone, null))
    }

    route("POST", "/api/v1/auth/register") { call ->
        val body = call.json()
        val phone = body.get("phone_number")?.asString.orEmpty()
        val password = body.get("password")?.asString.orEmpty()
        if (users.containsKey(phone)) return@route json(400, mapOf("detail" to "账号已存在，请直接登录"))
        passwordProblem(phone, password)?.let { return@route json(400, mapOf("detail" to it)) }
        if (!checkCode(phone, body.get("code")?.asString, consume = true)) {
            return@route json(400, mapOf("detail" to "验证码错误或已过期"))
        }
        loginSuccess(newUser(phone, password), "注册成功")
    }

    route("POST", "/api/v1/auth/reset-password") { call ->
        val body = call.json()
        val phone = body.get("phone_number")?.asString.orEmpty()
        val password = body.get("new_password")?.asString.orEmpty()
        val user = users[phone] ?: return@route json(404, mapOf("detail" to "账号不存在"))
        passwordProblem(phone, password)?.let { return@route json(400, mapOf("detail" to it)) }
        if (!checkCode(phone, body.get("code")?.asString, consume = true)) {
            return@route json(400, mapOf("detail" to "验证码错误或已过期"))
        }
        user.password = password
        auth.failedPasswords.remove(phone)
        ok(mapOf("success" to true, "message" to "密码已重置"))
    }

    route("POST", "/api/v1/auth/change-password") { call ->
        authorized(call) { user ->
            val body = call.json()
            if (user.password != null && user.password != body.get("old_password")?.asString) {
                return@authorized json(400, mapOf("message" to "原密码错误"))
            }
            val password = body.get("new_password")?.asString.orEmpty()
            passwordProblem(user.phone, password)?.let { return@authorized json(400, mapOf("message" to it)) }
            user.password = password
            ok(mapOf("success" to true))
        }
    }

    route("POST", "/api/v1/auth/logout") { call ->
        authorized(call) {
            sessions[bearer(call)]?.endedWith = "SESSION_INVALID"
            ok(mapOf("success" to true))
        }
    }

    route("POST", "/api/v1/auth/refresh-token") { call ->
        val session = bearer(call)?.let { sessions[it] }
            ?: return@route json(401, mapOf("detail" to "无效的令牌"))
        when (session.endedWith) {
            null -> Unit
            "SUPERSEDED" -> return@route json(401, mapOf("detail" to "令牌已更新"))
            else -> return@route json(401, mapOf("code" to session.endedWith, "message" to sessionMessage(session.endedWith)))
        }
        session.endedWith = "SUPERSEDED"
        val next = StandInServer.Session(randomId("at_", 24), session.user, now() + tokenLifetimeSeconds * 1000L)
        sessions[next.token] = next
        ok(mapOf("success" to true, "message" to "ok", "data" to loginData(next)))
    }

    route("POST", "/api/v1/auth/deactivate") { call ->
        authorized(call) { user ->
            users.remove(user.phone)
            sessions.values.filter { it.user.id == user.id }.forEach { it.endedWith = "SESSION_INVALID" }
            ok(mapOf("success" to true, "message" to "账号已注销"))
        }
    }
}

/** The latest SMS code the server sent to [phone]. */
fun StandInServer.smsCodeFor(phone: String): String? = lastIssued("sms", phone)

/** The text of the captcha with [id]. */
fun StandInServer.captchaText(id: String): String? = lastIssued("captcha", id)
