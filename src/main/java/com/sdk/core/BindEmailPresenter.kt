/*
 * Presenter that forwards two account-server calls through UserAccountManager and reports each
 * outcome to a BindEmailView. BasePresenter holds that view weakly, so a view that is gone gets no
 * call. sendCode and bindEmail are independent of each other, and only bindEmail changes local
 * state.
 */
package com.sdk.core

import com.torrora.android.sdk.login.ApiCallback
import com.torrora.android.sdk.login.ApiError
import com.torrora.android.sdk.login.BasePresenter
import com.torrora.android.sdk.login.SdkConfigStore
import com.torrora.android.sdk.login.UserAccountManager
import org.json.JSONObject

/**
 * Sends the bind code and binds an email to the signed-in user.
 */
class BindEmailPresenter(view: BindEmailView) : BasePresenter(view) {

    interface BindEmailView {
        fun onBindSuccess()
        fun onBindFailed(error: ApiError)
        fun onSendCodeFailed(error: ApiError)
        fun onSendCodeSuccess()
    }

    /**
     * type is passed to the server unchanged.
     */
    fun sendCode(email: String, type: Int) {
        UserAccountManager.sendCode(email, type, object : ApiCallback<JSONObject>() {
            override fun onSuccess(result: JSONObject) {
                getView<BindEmailView>()?.onSendCodeSuccess()
            }

            override fun onFailed(error: ApiError) {
                getView<BindEmailView>()?.onSendCodeFailed(error)
            }
        })
    }

    /** On success the signed-in user's email becomes this email. */
    fun bindEmail(email: String, code: String, password: String) {
        UserAccountManager.bindEmail(email, code, password, object : ApiCallback<JSONObject>() {
            override fun onSuccess(result: JSONObject) {
                // Runs before onBindSuccess, so the view already sees the new email. With no
                // signed-in user, nothing is stored.
                SdkConfigStore.getUserInfo()?.emailAccountName = email
                getView<BindEmailView>()?.onBindSuccess()
            }

            override fun onFailed(error: ApiError) {
                getView<BindEmailView>()?.onBindFailed(error)
            }
        })
    }
}
