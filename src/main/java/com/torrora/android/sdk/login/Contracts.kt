/*
 * Contracts between fragments and their host activities: fragments call up through the host
 * interfaces, and results come back as EmailCodeEvent on the EventBus.
 */
package com.torrora.android.sdk.login

/** What InviteCodeFragment asks of its host activity. */
interface InviteCodeHost {
    fun closeInviteCode()
    fun submitInviteCode(code: String)
}

/** What RegisterFragment asks of its host activity; code is null when no email code is needed. */
interface RegisterCallback {
    fun onRegister(account: String, password: String, code: String?, referralCode: String)
    /**
     * LoginActivity answers this with an EmailCodeEvent rather than a return value.
     */
    fun onSendCode(email: String, type: Int)
}

/**
 * Posted on the EventBus: a send-code result (status `send_code.success` / `send_code.failed`)
 * or the result of an action such as `action.active_invite_code`.
 */
class EmailCodeEvent(
    val action: String? = null,
    val status: String? = null,
    val success: Boolean = false,
    val message: String? = null
)
