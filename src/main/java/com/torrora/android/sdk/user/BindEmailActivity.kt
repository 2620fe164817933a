/*
 * Lets the user bind an email address to their account: the user fills a form, asks for a
 * verification code, then submits, and the presenter sends each request. initViews wraps the whole
 * window in a LoginFormController and wires its submit and send-code buttons plus the exit button.
 * The presenter answers through the four BindEmailView callbacks, and each callback first
 * dismisses the loading shown before the request. Every way out reports to
 * SdkManager.notifyBindResult: 1 on success, -1 on a failed bind, 0 on exit.
 */
package com.torrora.android.sdk.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.torrora.android.sdk.R
import com.torrora.android.sdk.mvp.MvpBaseActivity
import com.torrora.android.sdk.login.ApiError
import com.torrora.android.sdk.login.LoginFormController
import com.sdk.core.BindEmailPresenter
import com.sdk.core.DialogUtils
import com.torrora.android.sdk.login.SdkCallbackRegistry
import com.torrora.android.sdk.login.SdkConfigStore
import com.sdk.core.MessageDialog
import com.sdk.core.SdkManager
import com.torrora.android.sdk.login.ClickListenerWrapper
import com.torrora.android.sdk.login.MessageToaster

class BindEmailActivity : MvpBaseActivity<BindEmailPresenter>(), BindEmailPresenter.BindEmailView {
    companion object {
        @JvmStatic
        fun launch(activity: Activity) {
            val intent = Intent(activity, BindEmailActivity::class.java)
            // Started for a result under request code 507, so the caller's onActivityResult must
            // match that code to see how the screen ended.
            activity.startActivityForResult(intent, 507)
        }
    }

    private var bindForm: LoginFormController? = null

    override fun createPresenter(): BindEmailPresenter {
        return BindEmailPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hw_activity_bind_email)
        initViews()
    }

    override fun onBindSuccess() {
        dismissLoading()
        MessageToaster.show(this@BindEmailActivity, getString(R.string.sdk_bind_success))
        // The finish call is in finally, so the screen still closes with the OK result if the
        // notification throws.
        try {
            SdkManager.notifyBindResult(1)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            finishWithOK()
        }
    }

    override fun onBindFailed(error: ApiError) {
        dismissLoading()
        try {
            // SdkManager is notified before the optional bind-failed listener, which is called
            // only when one is registered.
            SdkManager.notifyBindResult(-1)
            val failedListener = SdkCallbackRegistry.getBindFailedListener()
            failedListener?.onFailed(error.getErrorCode(), error.getErrorMsg())
            // Error code 40045 gets a blocking alert dialog; every other error code gets its
            // message in a toast.
            if (error.getErrorCode() == 40045) {
                DialogUtils.showAlertDialog(
                    this@BindEmailActivity,
                    getString(R.string.gs_common_title_warning),
                    getString(R.string.hw_accountCenter_email_band),
                    null
                )
            } else {
                MessageToaster.show(this@BindEmailActivity, error.getErrorMsg())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSendCodeFailed(error: ApiError) {
        dismissLoading()
        try {
            MessageToaster.show(this@BindEmailActivity, error.getErrorMsg())
            // Resetting the countdown lets the user request a code again at once after a failed
            // send.
            bindForm?.resetCountdown()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSendCodeSuccess() {
        dismissLoading()
        // The countdown starts only after the server accepts the send, so a failed send never
        // locks the button.
        bindForm?.startCountdown(60)
        MessageDialog.newInstance().show(
            supportFragmentManager,
            getString(R.string.gs_common_msg_send_code_successful)
        )
    }

    private fun initViews() {
        val root: View = this.window.decorView
        bindForm = LoginFormController(this, root)

        val llCode = findViewById<View>(R.id.ll_code)
        // The double !! throws NullPointerException if init data or its product config has not
        // been loaded before this screen opens.
        val closeBdMailVerify = SdkConfigStore.getInitData()!!.productConfig!!.closeBdMailVerify
        if (closeBdMailVerify) {
            llCode.visibility = View.GONE
            // With the code row gone, focus moves forward from the email field straight to the
            // password field.
            findViewById<View>(R.id.et_email).nextFocusForwardId = R.id.et_password
        }

        bindForm?.setSubmitListener(ClickListenerWrapper {
            submit()
        })

        bindForm?.setSendCodeListener(ClickListenerWrapper {
            sendCode()
        })

        findViewById<View>(R.id.ib_exit).setOnClickListener(View.OnClickListener {
            onExitClicked(it)
        })
    }

    private fun onExitClicked(it: View) {
        SdkManager.notifyBindResult(0)
        finishWithFail()
    }

    private fun sendCode() {
        val email: String = bindForm?.getEmail() ?: ""

        // An empty email sends nothing and shows no message.
        if (TextUtils.isEmpty(email)) {
        } else {
            showLoading("")
            presenter.sendCode(email, 2)
        }
    }

    private fun submit() {
        val email: String = bindForm?.getEmail() ?: ""
        val password = bindForm?.getPassword() ?: ""
        val code: String = bindForm?.getVerificationCode() ?: ""

        // The fields are checked in the order email, code, password, and the first empty one stops
        // the submit silently, with no request and no message.
        if (TextUtils.isEmpty(email)) {
        } else if (TextUtils.isEmpty(code)) {
        } else if (TextUtils.isEmpty(password)) {
        } else {
            showLoading(this.getString(R.string.qg_msg_committing))
            presenter.bindEmail(email, code, password)
        }
    }
}
