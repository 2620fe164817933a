/*
 * Second step of changing the bound email. The user enters a new address and its code, and the
 * fragment submits them together with the old address and code from its arguments. Clicks pass
 * through ClickListenerWrapper into EmailBindPresenter, which answers through the View methods
 * here. Each answer hides the loading dialog shown before its request, and on success the activity
 * finishes with RESULT_OK.
 */
package com.torrora.android.sdk.login

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.torrora.android.sdk.R

/**
 * 邮箱绑定换绑流程 - 第2步：输入新邮箱与其验证码
 */
class EmailBindChangeTwoFragment : BaseMvpFragment<EmailBindPresenter.View, EmailBindPresenter>(), EmailBindPresenter.View {

    private var form: LoginFormController? = null

    override fun getLayoutId(): Int = R.layout.qg_fragment_email_bind_change_two

    override fun bindViews(view: View) {
        form = LoginFormController(activity, view).apply {
            // Inside apply, this is the LoginFormController, which is passed on to the handlers.
            setSendCodeListener(ClickListenerWrapper { onSendCodeClick(this) })
            setSubmitListener(ClickListenerWrapper { onConfirmClick(this) })
        }
        // Finishes without setResult, so the caller gets RESULT_CANCELED.
        view.findViewById<View>(R.id.ib_exit)?.setOnClickListener { activity?.finish() }
    }

    private fun onSendCodeClick(form: LoginFormController) {
        val email = form.getEmail()
        // Empty input returns before showLoading, so no dialog is left spinning.
        if (email.isEmpty()) return
        showLoading("")
        presenter.sendCode(email, 2)
    }

    private fun onConfirmClick(form: LoginFormController) {
        val email = form.getEmail()
        if (email.isEmpty()) return
        val code = form.getVerificationCode()
        if (code.isEmpty()) return
        showLoading("")
        val args = requireArguments()
        // Both arguments are read with !!, so a fragment built without newInstance, or with a null
        // email or code, throws here.
        presenter.changeEmail(args.getString(ARG_EMAIL)!!, args.getString(ARG_CODE)!!, email, code)
    }

    override fun onSendCodeSuccess(email: String, type: Int) {
        hideLoading()
        // Starts the resend countdown at 60.
        form?.startCountdown(60)
    }

    override fun onSendCodeFailed(email: String, type: Int, error: String) {
        hideLoading()
        // The countdown is reset so that the user can ask for a new code.
        form?.resetCountdown()
        MessageToaster.show(activity, error)
    }

    override fun onEmpty() {
    }

    override fun submitVerification() {
        hideLoading()
        MessageToaster.show(activity, R.string.gs_common_msg_success)
        // setResult comes before finish so that the caller receives RESULT_OK.
        requireActivity().setResult(Activity.RESULT_OK)
        requireActivity().finish()
    }

    override fun onError(error: String) {
        hideLoading()
        MessageToaster.show(activity, error)
    }

    override fun createPresenter(): EmailBindPresenter {
        return EmailBindPresenter(this)
    }

    companion object {
        private const val ARG_EMAIL = "email"
        private const val ARG_CODE = "code"

        /** email and code are those verified in step 1. */
        fun newInstance(email: String?, code: String?): EmailBindChangeTwoFragment {
            val fragment = EmailBindChangeTwoFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_EMAIL, email)
                putString(ARG_CODE, code)
            }
            return fragment
        }
    }
}
