// Stand-in for the app's HTTP server, which can't be had here. It listens on the host and port of
// the app's base-URL setting (R.string.api_base_url), does the real work of each endpoint the app
// calls with its state in memory, and answers in the shapes and status codes the app reads.
// HTTP is okhttp's MockWebServer with a Dispatcher. Codes and captcha texts are random; each one
// issued is logged and kept on this object so that tests can read it. Routes are grouped by area
// (AuthRoutes, CryptoRoutes, UploadRoutes, ...); each area installs its own.
package standin.server

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jason.aismartcount.R
import java.net.InetAddress
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInServer private constructor(val baseUrl: String) {

    class User(val id: Int, val phone: String, @Volatile var password: String?)

    class Session(val token: String, val user: User, @Volatile var expiresAt: Long) {
        /** Set when the session ended: SESSION_REPLACED, SESSION_INVALID, or superseded by a refresh. */
        @Volatile var endedWith: String? = null
    }

    /** One incoming call: its request, the path parameters and helpers to read it. */
    class Call(val request: RecordedRequest, val params: Map<String, String>) {
        val body: String by lazy { request.body.clone().readUtf8() }
        fun json(): JsonObject = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
        fun header(name: String): String? = request.getHeader(name)

        /** The page asked for (from 1) and its size (1 to 100, [defaultSize] when not given) under [sizeName]. */
        fun paging(sizeName: String, defaultSize: Int): Pair<Int, Int> =
            (query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1) to (query(sizeName)?.toIntOrNull()?.coerceIn(1, 100) ?: defaultSize)
    }

    private class Route(val method: String, val segments: List<String>, val handler: (Call) -> MockResponse)

    val gson = Gson()
    private val random = SecureRandom()
    private val routes = mutableListOf<Route>()
    private val mock = MockWebServer()

    /** Tests move the server's clock forward instead of waiting. */
    @Volatile var clockOffsetMs = 0L
    fun now() = System.currentTimeMillis() + clockOffsetMs

    /** Lifetime of the access tokens it issues. */
    @Volatile var tokenLifetimeSeconds = 1800

    /** Each area's own state, one object per class. */
    private val areaStates = ConcurrentHashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> stateOf(type: Class<T>, create: () -> T): T = areaStates.getOrPut(type) { create() } as T
    inline fun <reified T : Any> stateOf(noinline create: () -> T): T = stateOf(T::class.java, create)

    val users = ConcurrentHashMap<String, User>()
    val sessions = ConcurrentHashMap<String, Session>()
    private var nextUserId = 1

    /** Every code and captcha text issued, in order, as "kind phone-or-id value". */
    val issued = java.util.Collections.synchronizedList(mutableListOf<String>())

    fun log(line: String) {
        issued += line
        println("[stand-in server] $line")
    }

    fun randomDigits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }
    fun randomId(prefix: String, bytes: Int = 12): String {
        val raw = ByteArray(bytes).also { random.nextBytes(it) }
        return prefix + raw.joinToString("") { "%02x".format(it) }
    }

    fun route(method: String, path: String, handler: (Call) -> MockResponse) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    fun json(status: Int, body: Any?): MockResponse =
        MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(gson.toJson(body))

    fun ok(body: Any?) = json(200, body)

    /** The app's usual reply: code 200, [message] and [data] (a null [data] is left out). */
    fun envelope(data: Any?, message: String = "ok") = ok(mapOf("code" to 200, "message" to message, "data" to data))

    /** A refusal in the same shape: the HTTP [status] as its code and [message]. */
    fun refuse(status: Int, message: String) = json(status, mapOf("code" to status, "message" to message, "data" to null))

    fun bytes(status: Int, contentType: String, data: ByteArray, vararg headers: Pair<String, String>): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", contentType)
            .setBody(Buffer().write(data)).apply { headers.forEach { setHeader(it.first, it.second) } }

    fun newUser(phone: String, password: String?): User = synchronized(users) {
        users.getOrPut(phone) { User(nextUserId++, phone, password) }
    }

    /** Opens a session for the user; a user has one session at a time, so the older one is replaced. */
    fun openSession(user: User): Session {
        sessions.values.filter { it.user.id == user.id && it.endedWith == null }
            .forEach { it.endedWith = "SESSION_REPLACED" }
        val session = Session(randomId("at_", 24), user, now() + tokenLifetimeSeconds * 1000L)
        sessions[session.token] = session
        return session
    }

    fun loginData(session: Session) = mapOf(
        "access_token" to session.token,
        "token_type" to "bearer",
        "expires_in" to tokenLifetimeSeconds,
        "phone" to session.user.phone,
        "ip_conflict" to false,
        "kicked_user" to null
    )

    fun bearer(call: Call): String? =
        call.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    /**
     * Runs [block] for the caller's user, or answers 401: with a session code when the session was
     * replaced or ended, plain when the token is missing, unknown or expired.
     */
    fun authorized(call: Call, block: (User) -> MockResponse): MockResponse {
        val session = bearer(call)?.let { sessions[it] }
            ?: return json(401, mapOf("detail" to "未登录或登录已失效"))
        when (session.endedWith) {
            null -> Unit
            "SUPERSEDED" -> return json(401, mapOf("detail" to "令牌已更新"))
            else -> return json(401, mapOf("code" to session.endedWith, "message" to sessionMessage(session.endedWith)))
        }
        if (now() >= session.expiresAt) return json(401, mapOf("detail" to "令牌已过期"))
        return block(session.user)
    }

    fun sessionMessage(code: String?) = when (code) {
        "SESSION_REPLACED" -> "账号已在其他设备登录"
        else -> "会话已失效"
    }

    /** Test hook: the account logs in elsewhere, so its current session is replaced. */
    fun replaceSessionOf(phone: String) {
        users[phone]?.let { openSession(it) }
    }

    /** Test hook: the token's lifetime runs out. */
    fun expire(token: String) {
        sessions[token]?.expiresAt = 0L
    }

    fun lastIssued(kind: String, key: String): String? =
        synchronized(issued) { issued.lastOrNull { it.startsWith("$kind $key ") } }?.substringAfterLast(' ')

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.requestUrl?.encodedPath.orEmpty().trim('/').split('/')
            for (route in routes) {
                if (route.method != request.method || route.segments.size != path.size) continue
                val params = mutableMapOf<String, String>()
                val match = route.segments.indices.all { i ->
                    val seg = route.segments[i]
                    if (seg.startsWith("{") && seg.endsWith("}")) {
                        params[seg.trim('{', '}')] = path[i]; true
                    } else seg == path[i]
                }
                if (match) {
                    return try {
                        route.handler(Call(request, params))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        json(500, mapOf("detail" to "服务器内部错误"))
                    }
                }
            }
            return json(404, mapOf("detail" to "Not Found"))
        }
    }

    init {
        authRoutes()
        cryptoRoutes()
        uploadRoutes()
        countRoutes()
        materialRoutes()
        shareRoutes()
        historyRoutes()
        noteRoutes()
        membershipRoutes(); notificationRoutes(); feedbackRoutes()
        appUpdateRoutes()
        resultRoutes()
    }

    fun shutdown() {
        runCatching { mock.shutdown() }
        if (current === this) current = null
    }

    companion object {
        @Volatile private var current: StandInServer? = null

        /** Starts a fresh server (empty state) on the app's base-URL host and port. */
        @Synchronized
        fun start(context: Context): StandInServer {
            current?.shutdown()
            val base = context.getString(R.string.api_base_url)
            val uri = URI(base)
            val server = StandInServer(base.trimEnd('/'))
            server.mock.dispatcher = server.dispatcher
            server.mock.start(InetAddress.getByName(uri.host), uri.port)
            current = server
            return server
        }
    }
}

/** Page [page] (from 1) of [size] items. */
internal fun <T> List<T>.slicePage(page: Int, size: Int): List<T> = drop((page - 1) * size).take(size)
