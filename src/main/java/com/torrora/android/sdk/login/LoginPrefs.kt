/*
 * Keeps the accounts signed in on this device as a JSON array string under one key of the qg_sdk
 * SharedPreferences file. Every read and write goes through SDKImpl's context, so SDKImpl.init
 * must have run first. AgreementPrefs uses the same file with its own key and takes its context
 * from the caller.
 */
package com.torrora.android.sdk.login

import android.content.Context
import android.content.SharedPreferences
import com.torrora.android.sdk.SDKImpl
import org.json.JSONArray

/**
 * The accounts signed in on this device, newest first, in the SDK's SharedPreferences.
 */
object LoginPrefs {
    private const val KEY_HISTORY_ACCOUNT = "history_account"

    class LoginInfo(val historyAccount: List<String>)

    /**
     * Built from the preferences on every read, never cached.
     */
    val lastLoginInfo: LoginInfo
        get() = LoginInfo(readHistory())

    /** Puts the account first, dropping an older entry of it. */
    fun addHistoryAccount(account: String) {
        // History [b, a, c] plus a gives [a, b, c]; a new account d gives [d, b, a, c].
        writeHistory(listOf(account) + readHistory().filter { it != account })
    }

    fun removeHistoryAccount(account: String) {
        // An unknown account leaves the list the same, but it is still written back.
        writeHistory(readHistory().filter { it != account })
    }

    private fun prefs(): SharedPreferences =
        SDKImpl.getInstance().getContext().getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE)

    private fun readHistory(): List<String> {
        // Nothing saved reads as an empty list.
        val saved = JSONArray(prefs().getString(KEY_HISTORY_ACCOUNT, null) ?: "[]")
        return List(saved.length()) { saved.getString(it) }
    }

    private fun writeHistory(accounts: List<String>) {
        // apply writes to disk in the background; later reads in this process already see the new
        // value.
        prefs().edit().putString(KEY_HISTORY_ACCOUNT, JSONArray(accounts).toString()).apply()
    }
}

/**
 * The one preferences file shared by LoginPrefs and AgreementPrefs.
 */
internal const val SDK_PREFS = "qg_sdk"

/**
 * Whether the user has ticked the register screen's agreement box.
 */
object AgreementPrefs {
    private const val KEY_AGREED = "agreement_agreed"

    fun isAgreed(context: Context): Boolean =
        context.getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false)

    fun setAgreed(context: Context, agreed: Boolean) {
        context.getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, agreed).apply()
    }
}
