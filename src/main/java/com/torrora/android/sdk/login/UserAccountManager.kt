/*
 * Every public call builds its JSON body and hands it to post, which adds the signed-in user's
 * token, sends the request on a new thread and posts the parsed result back to the main looper.
 * The server address lives in shared state set by init, and every URL is that address with the
 * method's path appended, so init must run before any request. Callers never see raw HTTP; they
 * get either the data object or an ApiError.
 */
package com.torrora.android.sdk.login

import android.os.Handler
import android.os.Looper
import com.torrora.android.sdk.SDKImpl
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The SDK's client of its account server. Each call POSTs a JSON object to `<url><path>` on a
 * background thread; the answer `{"code":0,"msg":…,"data":{…}}` reaches the callback on the main
 * thread: code 0 gives onSuccess(data), any other code or an I/O failure (-1) gives onFailed.
 */
object UserAccountManager {
    /**
     * Stays null until init reads the manifest; once set, later init calls leave it unchanged.
     */
    private var serverUrl: String? = null

    /** Reads the server address once from the manifest meta-data `qg_server_url`. */
    fun init() {
        if (serverUrl == null) {
            serverUrl = ManifestReader.readString(SDKImpl.getInstance().getContext(), "qg_server_url")
        }
    }

    fun requestInitData(callback: ApiCallback<JSONObject>) {
        post("requestInitData", JSONObject(), callback)
    }

    fun login(email: String, password: String, callback: ApiCallback<JSONObject>) {
        post("login", JSONObject().put("email", email).put("password", password), callback)
    }

    fun register(email: String, password: String, code: String?, referralCode: String, callback: ApiCallback<JSONObject>) {
        // An empty referralCode is still sent as an empty string.
        val params = JSONObject().put("email", email).put("password", password).put("referralCode", referralCode)
        // putOpt leaves out "code" when it is null, so registration without email verification
        // sends no code key at all.
        post("register", params.putOpt("code", code), callback)
    }

    /** type: 1 register, 2 bind a new email, 3 verify the bound email. */
    fun sendCode(email: String, type: Int, callback: ApiCallback<JSONObject>) {
        post("sendCode", JSONObject().put("email", email).put("type", type), callback)
    }

    fun verifyCode(email: String, code: String, callback: ApiCallback<JSONObject>) {
        post("verifyCode", JSONObject().put("email", email).put("code", code), callback)
    }

    fun bindEmail(email: String, code: String, password: String, callback: ApiCallback<JSONObject>) {
        post("bindEmail", JSONObject().put("email", email).put("code", code).put("password", password), callback)
    }

    fun changeEmail(oldEmail: String, oldCode: String, newEmail: String, newCode: String, callback: ApiCallback<JSONObject>) {
        val params = JSONObject().put("oldEmail", oldEmail).put("oldCode", oldCode)
        // Both the old and the new email carry their own verification code in one request.
        post("changeEmail", params.put("newEmail", newEmail).put("newCode", newCode), callback)
    }

    fun changePassword(oldPwd: String, newPwd: String, callback: ApiCallback<JSONObject>) {
        post("changePassword", JSONObject().put("oldPwd", oldPwd).put("newPwd", newPwd), callback)
    }

    fun activeInviteCode(code: String, callback: ApiCallback<JSONObject>) {
        post("activeInviteCode", JSONObject().put("code", code), callback)
    }

    private fun post(path: String, params: JSONObject, callback: ApiCallback<JSONObject>) {
        // Any signed-in user's token is added to every body, overwriting a "token" key the caller
        // set; with nobody signed in, no token is sent.
        SdkConfigStore.getUserInfo()?.let { params.put("token", it.token) }
        val url = serverUrl + path
        // Each request gets its own plain thread, because network I/O is not allowed on the main
        // thread.
        Thread {
            // The result is typed Any so that a parsed JSONObject and an ApiError can both travel
            // to the single main-thread block below.
            val answer: Any = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8, which matches the charset in the
                // Content-Type header.
                connection.outputStream.use { it.write(params.toString().toByteArray()) }
                // An HTTP error status makes inputStream throw, and a body that is not JSON makes
                // the JSONObject constructor throw; both end in the catch as code -1.
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                ApiError(-1, e.message ?: e.toString())
            }
            // Callbacks run on the main looper so that they can touch views directly; tests must
            // idle that looper before the answers arrive.
            Handler(Looper.getMainLooper()).post {
                if (answer is ApiError) {
                    callback.onFailed(answer)
                } else if ((answer as JSONObject).optInt("code", -1) == 0) {
                    // A success without a "data" object still calls onSuccess, with an empty
                    // object, so callers never receive null.
                    callback.onSuccess(answer.optJSONObject("data") ?: JSONObject())
                } else {
                    // The server's own code and msg reach onFailed unchanged; a missing msg
                    // becomes an empty string.
                    callback.onFailed(ApiError(answer.optInt("code", -1), answer.optString("msg")))
                }
            }
        }.start()
    }
}
