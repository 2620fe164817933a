/*
 * Forwards a password change to UserAccountManager and reports success or the error message to the
 * ChangePasswordView held by BasePresenter.
 */
package com.torrora.android.sdk.login

import org.json.JSONObject

/**
 * 修改密码Presenter
 */
class ChangePasswordPresenter(view: ChangePasswordView) : BasePresenter(view) {

    interface ChangePasswordView {
        fun showError(message: String?)
        fun onPasswordChanged()
    }

    fun changePassword(oldPwd: String, newPwd: String) {
        // Each outcome fetches the view again via getView and skips the call when it returns null.
        UserAccountManager.changePassword(oldPwd, newPwd, object : ApiCallback<JSONObject>() {
            override fun onSuccess(result: JSONObject) {
                getView<ChangePasswordView>()?.onPasswordChanged()
            }

            override fun onFailed(error: ApiError) {
                getView<ChangePasswordView>()?.showError(error.getErrorMsg())
            }
        })
    }
}
