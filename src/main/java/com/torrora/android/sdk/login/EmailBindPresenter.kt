/*
 * Presenter for the change-email flow. sendCode, verifyCode and changeEmail each call
 * UserAccountManager and report to a weakly held View. verifyCode and changeEmail share
 * submitCallback, which on success runs a step of its own and then calls submitVerification. Every
 * failure goes to onError with the server message or an empty text.
 */
package com.torrora.android.sdk.login

import org.json.JSONObject

/**
 * Sends and checks the email codes of the change-bound-email flow and submits the change.
 */
class EmailBindPresenter(view: View) : BasePresenter(view) {

    interface View {
        fun onSendCodeSuccess(email: String, type: Int)
        fun onSendCodeFailed(email: String, type: Int, error: String)
        fun onEmpty()
        fun submitVerification()
        fun onError(error: String)
    }

    fun sendCode(email: String, type: Int) {
        // An empty email never reaches the server; the view gets onEmpty instead.
        if (email.isEmpty()) {
            getView<View>()?.onEmpty()
            return
        }
        UserAccountManager.sendCode(email, type, object : ApiCallback<JSONObject>() {
            override fun onSuccess(result: JSONObject) {
                getView<View>()?.onSendCodeSuccess(email, type)
            }

            override fun onFailed(error: ApiError) {
                getView<View>()?.onSendCodeFailed(email, type, error.getErrorMsg() ?: "")
            }
        })
    }

    fun verifyCode(email: String, code: String) {
        // Success changes no local state; it only notifies the view.
        UserAccountManager.verifyCode(email, code, submitCallback { })
    }

    /** On success the signed-in user's email becomes newEmail. */
    fun changeEmail(oldEmail: String, oldCode: String, newEmail: String, newCode: String) {
        UserAccountManager.changeEmail(oldEmail, oldCode, newEmail, newCode, submitCallback {
            // Runs before submitVerification, so the view already sees the new email in
            // SdkConfigStore.
            SdkConfigStore.getUserInfo()?.emailAccountName = newEmail
        })
    }

    /**
     * onDone runs even if the view is gone, so local state is updated regardless of the screen.
     */
    private fun submitCallback(onDone: () -> Unit) = object : ApiCallback<JSONObject>() {
        override fun onSuccess(result: JSONObject) {
            onDone()
            getView<View>()?.submitVerification()
        }

        override fun onFailed(error: ApiError) {
            getView<View>()?.onError(error.getErrorMsg() ?: "")
        }
    }
}
