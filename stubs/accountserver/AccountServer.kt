// Stand-in for the SDK's sign-in (account) service: an in-memory JSON-over-HTTP server on
// 127.0.0.1 for tests and the example app. Every endpoint is `POST /<name>` with a JSON body;
// answers are HTTP 200 with `{"code":0,"msg":"ok","data":{...}}` or `{"code":n,"msg":"..."}`.
package accountserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID

class AccountServer(val port: Int = 18765) {
    private class Account(val uid: String, var password: String?, var email: String?) {
        val userName = "user$uid"
        val token = UUID.randomUUID().toString()
        var referralCode: String? = null

        fun json(): JSONObject = JSONObject().put("uid", uid).put("userName", userName)
            .put("token", token).put("email", email ?: JSONObject.NULL)
    }

    private class ApiError(val code: Int, msg: String) : Exception(msg)

    @Volatile var regMailVerify: Boolean = false
    @Volatile var closeBdMailVerify: Boolean = false
    @Volatile var regInviteOpen: Boolean = false

    private val lock = Any()
    private val accounts = mutableListOf<Account>()
    private val codes = HashMap<Pair<String, Int>, String>()
    private val invites = HashMap<String, Boolean>() // code -> used
    private var nextUid = 10001
    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** Binds 127.0.0.1:[port]; requests are handled one at a time on the server's own thread. */
    fun start() {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun addInviteCode(code: String) {
        synchronized(lock) { invites[code] = false }
    }

    /** The last code issued for [email] and [type] (1 register, 2 bind/new email, 3 bound email). */
    fun codeFor(email: String, type: Int): String? = synchronized(lock) { codes[key(email, type)] }

    /** Creates an account directly ([email] null: none bound, e.g. a guest); returns its user JSON. */
    fun addAccount(email: String?, password: String?): JSONObject = synchronized(lock) {
        require(email == null || byEmail(email) == null) { "Email already registered: $email" }
        newAccount(email, password).json()
    }

    fun referralCodeOf(email: String): String? = synchronized(lock) { byEmail(email)?.referralCode }

    private fun handle(ex: HttpExchange) {
        val answer = try {
            val body = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            if (ex.requestMethod != "POST") fail(40500, "Method not allowed")
            val req = if (body.isBlank()) JSONObject() else JSONObject(body)
            val data = synchronized(lock) { dispatch(ex.requestURI.path.trim('/'), req) }
            JSONObject().put("code", 0).put("msg", "ok").put("data", data)
        } catch (e: ApiError) {
            JSONObject().put("code", e.code).put("msg", e.message)
        } catch (e: Exception) {
            JSONObject().put("code", 40000).put("msg", "Bad request: ${e.message}")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(path: String, r: JSONObject): JSONObject = when (path) {
        "requestInitData" -> JSONObject().put(
            "productConfig", JSONObject().put("regMailVerify", regMailVerify)
                .put("closeBdMailVerify", closeBdMailVerify)
                .put("regInvite", JSONObject().put("isOpen", regInviteOpen))
        )
        "login" -> {
            val a = byEmail(need(r, "email")) ?: fail(40001, "Account does not exist")
            if (a.password != r.str("password")) fail(40002, "Wrong password")
            a.json()
        }
        "register" -> {
            val email = need(r, "email")
            if (byEmail(email) != null) fail(40003, EMAIL_TAKEN)
            if (regMailVerify) checkCode(email, 1, r.str("code"))
            val a = newAccount(email, need(r, "password"))
            a.referralCode = r.str("referralCode")
            a.json()
        }
        "sendCode" -> {
            val email = need(r, "email")
            val type = r.optInt("type")
            val owner = byEmail(email)
            when (type) {
                1 -> if (owner != null) fail(40003, EMAIL_TAKEN)
                2 -> if (owner != null && owner !== byToken(r)) fail(40045, EMAIL_BOUND)
                3 -> if (!email.equals(auth(r).email, ignoreCase = true)) fail(40006, EMAIL_MISMATCH)
                else -> fail(40000, "Unknown code type $type")
            }
            val code = "%06d".format(random.nextInt(1_000_000))
            codes[key(email, type)] = code
            println("[AccountServer] code for $email type $type: $code")
            JSONObject()
        }
        "verifyCode" -> {
            auth(r)
            checkCode(need(r, "email"), 3, r.str("code"))
            JSONObject()
        }
        "bindEmail" -> {
            val a = auth(r)
            val email = need(r, "email")
            if (byEmail(email).let { it != null && it !== a }) fail(40045, EMAIL_BOUND)
            if (!closeBdMailVerify) checkCode(email, 2, r.str("code"))
            a.email = email
            r.str("password")?.let { a.password = it }
            a.json()
        }
        "changeEmail" -> {
            val a = auth(r)
            val oldEmail = need(r, "oldEmail")
            val newEmail = need(r, "newEmail")
            if (!oldEmail.equals(a.email, ignoreCase = true)) fail(40006, EMAIL_MISMATCH)
            checkCode(oldEmail, 3, r.str("oldCode"))
            checkCode(newEmail, 2, r.str("newCode"))
            if (byEmail(newEmail).let { it != null && it !== a }) fail(40045, EMAIL_BOUND)
            a.email = newEmail
            a.json()
        }
        "changePassword" -> {
            val a = auth(r)
            if (a.password != r.str("oldPwd")) fail(40002, "Wrong password")
            a.password = need(r, "newPwd")
            JSONObject()
        }
        "activeInviteCode" -> {
            auth(r)
            val code = need(r, "code")
            val used = invites[code] ?: fail(40007, "Invite code does not exist")
            if (used) fail(40008, "Invite code already used")
            invites[code] = true
            JSONObject()
        }
        else -> fail(40400, "Unknown endpoint: $path")
    }

    private fun newAccount(email: String?, password: String?) =
        Account((nextUid++).toString(), password, email).also { accounts += it }

    private fun byEmail(email: String) = accounts.firstOrNull { email.equals(it.email, ignoreCase = true) }

    private fun byToken(r: JSONObject) = r.str("token")?.let { t -> accounts.firstOrNull { it.token == t } }

    private fun auth(r: JSONObject) = byToken(r) ?: fail(40005, "Invalid token")

    private fun checkCode(email: String, type: Int, code: String?) {
        if (code == null || code != codes[key(email, type)]) fail(40004, "Invalid verification code")
    }

    private fun key(email: String, type: Int) = email.lowercase() to type

    /** The string at [k], or null when absent or JSON null (optString would give "null"). */
    private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)

    private fun need(r: JSONObject, k: String) = r.str(k)?.takeIf { it.isNotEmpty() } ?: fail(40000, "Missing $k")

    private fun fail(code: Int, msg: String): Nothing = throw ApiError(code, msg)

    private companion object {
        const val EMAIL_TAKEN = "Email already registered"
        const val EMAIL_BOUND = "This email is already bound to another account"
        const val EMAIL_MISMATCH = "Email does not match the bound email"
    }
}
