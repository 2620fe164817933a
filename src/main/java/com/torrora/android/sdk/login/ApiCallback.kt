/*
 * Result types of account-server calls: a callback with one success and one failure path, and the
 * error it carries.
 */
package com.torrora.android.sdk.login

/**
 * The answer to one account-server call, delivered on the main thread.
 */
abstract class ApiCallback<T> {
    abstract fun onSuccess(result: T)

    abstract fun onFailed(error: ApiError)
}

/**
 * A refusal from the account server (its code and message), or -1 when the server could not be
 * reached.
 */
class ApiError(private val code: Int, private val msg: String?) {
    fun getErrorCode(): Int = code

    /**
     * May be null; callers here turn null into an empty string or show nothing.
     */
    fun getErrorMsg(): String? = msg
}
