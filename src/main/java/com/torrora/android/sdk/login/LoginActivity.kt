/*
 * Login activity that also hosts registration. login and RegisterFragment's onRegister both go to
 * UserAccountManager and share signInCallback, while onSendCode reports back by posting an
 * EmailCodeEvent. A successful sign-in is parsed into QGUserData, stored in SdkConfigStore, added
 * to the LoginPrefs history and recorded with AnalyticsTracker before LoginSuccessDialog shows.
 * Only when that dialog is dismissed does the game get onLoginFinished and the activity finish.
 */
package com.torrora.android.sdk.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.torrora.android.sdk.R
import com.torrora.android.sdk.bean.QGUserData
import com.torrora.android.sdk.model.QGUserHolder
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * The login screen; its register link shows RegisterFragment on top of the form. A signed-in
 * user is stored, remembered in the history and handed to the game once the success dialog
 * closes.
 */
class LoginActivity : FragmentActivity(), RegisterCallback {
    private lateinit var inputView: LoginInputView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hw_activity_login)
        // LoginInputView finds the email and password fields anywhere in the window.
        inputView = LoginInputView(this, window.decorView)
        // Debounced, so a quick double tap sends one login request.
        findViewById<View>(R.id.btn_login).setOnClickListener(ClickListenerWrapper { login() })
        // addToBackStack lets back remove RegisterFragment and show the login form again.
        findViewById<View>(R.id.tv_register).setOnClickListener {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_container, RegisterFragment.create())
                .addToBackStack(null)
                .commit()
        }
    }

    /** An empty email or password stops here; LoginInputView already shows why. */
    private fun login() {
        val email = inputView.getEmail()
        if (email.isEmpty()) return
        val password = inputView.getPassword()
        if (password.isEmpty()) return
        // false marks this as a login rather than a registration for analytics.
        UserAccountManager.login(email, password, signInCallback(false))
    }

    override fun onRegister(account: String, password: String, code: String?, referralCode: String) {
        UserAccountManager.register(account, password, code, referralCode, signInCallback(true))
    }

    override fun onSendCode(email: String, type: Int) {
        UserAccountManager.sendCode(email, type, object : ApiCallback<JSONObject>() {
            override fun onSuccess(result: JSONObject) {
                EventBus.getDefault().post(EmailCodeEvent(status = "send_code.success"))
            }

            override fun onFailed(error: ApiError) {
                // The error is both toasted here and posted, so the register form can react as
                // well.
                MessageToaster.show(this@LoginActivity, error.getErrorMsg())
                EventBus.getDefault().post(EmailCodeEvent(status = "send_code.failed", message = error.getErrorMsg()))
            }
        })
    }

    private fun signInCallback(registered: Boolean) = object : ApiCallback<JSONObject>() {
        override fun onSuccess(result: JSONObject) {
            // A missing or JSON-null email becomes null. uid, userName and token are required, and
            // getString throws JSONException if one is absent.
            val email = if (result.isNull("email")) null else result.getString("email")
            val user = QGUserData(result.getString("uid"), result.getString("userName"), result.getString("token"), email)
            SdkConfigStore.setUserInfo(user)
            // An account without an email is not added to the history.
            email?.let { LoginPrefs.addHistoryAccount(it) }
            if (registered) {
                AnalyticsTracker.onRegisterSuccess(user.uid, user.userName, "email")
            } else {
                AnalyticsTracker.onLoginSuccess(user.uid, user.userName, "email")
            }
            val dialog = LoginSuccessDialog.newInstance(user.userName)
            // Registered before show. The game hears of the login only after the user closes the
            // dialog, and the activity then finishes.
            dialog.setOnDismissListener {
                SdkCallbackRegistry.getSdkCallback()
                    .onLoginFinished(user, QGUserHolder(QGUserHolder.LOGIN_SUCCESS, "login success"))
                finish()
            }
            dialog.show(supportFragmentManager, "login_success")
        }

        override fun onFailed(error: ApiError) {
            MessageToaster.show(this@LoginActivity, error.getErrorMsg())
        }
    }

    override fun onBackPressed() {
        // A fragment that is not a BaseFragment, or an empty container, falls through to the
        // default back.
        val shown = supportFragmentManager.findFragmentById(R.id.fl_container) as? BaseFragment
        if (shown?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    companion object {
        @JvmStatic
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, LoginActivity::class.java))
        }
    }
}
