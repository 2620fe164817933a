/*
 * Pure checks for the email, password and code fields; null is always invalid.
 */
package com.torrora.android.sdk.login

/**
 * The input rules of the account forms.
 */
object InputValidator {
    private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$")
    private val CODE = Regex("^\\d{6}$")

    fun isValidEmail(email: String?): Boolean = email != null && EMAIL.matches(email)

    /** 6 to 20 characters, no whitespace. */
    fun isValidPassword(password: String?): Boolean =
        password != null && password.length in 6..20 && password.none { it.isWhitespace() }

    /** 6 digits. */
    fun isCode(code: String?): Boolean = code != null && CODE.matches(code)
}
