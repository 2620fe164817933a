/*
 * First step of changing the bound email: it shows the current email from SdkConfigStore, sends a
 * verification code to it and checks the entered code. The send and confirm clicks show a loading
 * indicator and call the presenter. The presenter answers through the View callbacks, which hide
 * the loading, drive the form's countdown, toast errors, or on successful verification pass the
 * email and code to EmailBindChangeActivity as step 2.
 */
package com.torrora.android.sdk.login

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.torrora.android.sdk.R
import com.torrora.android.sdk.user.activity.EmailBindChangeActivity

/**
 * 邮箱绑定换绑流程 - 第1步：输入邮箱验证码
 */
class EmailBindChangeFragment : BaseMvpFragment<EmailBindPresenter.View, EmailBindPresenter>(), EmailBindPresenter.View {

    private var form: LoginFormController? = null

    override fun getLayoutId(): Int = R.layout.qg_fragment_email_bind_change_one

    override fun bindViews(view: View) {
        // Requires a logged-in user; the email is read once here and shared by both click
        // handlers.
        val email = SdkConfigStore.getUserInfo()!!.emailAccountName
        form = LoginFormController(activity, view).apply {
            setSendCodeListener(ClickListenerWrapper(View.OnClickListener { onResendEmailClick(email, it) }))
            setSubmitListener(ClickListenerWrapper(View.OnClickListener { onConfirmClick(this@apply, email, it) }))
        }
        //1.exit按钮
        val exitBtn: ImageButton? = view.findViewById(R.id.ib_exit)
        exitBtn?.setOnClickListener { onExitClick(it) }
        //2.显示原邮箱
        val tvOldEmail: TextView? = view.findViewById(R.id.tv_old_phone)
        tvOldEmail?.text = email

    }

    private fun onExitClick(view: View) {
        activity?.finish()
    }

    private fun onResendEmailClick(email: String?, view: View) {
        showLoading("")
        // 3 is the code purpose passed to the presenter for this flow.
        presenter.sendCode(email!!, 3)
    }

    private fun onConfirmClick(form: LoginFormController, email: String?, view: View) {
        // 获取验证码
        val code = form.getVerificationCode()
        // An empty code returns without any feedback or loading.
        if (code.isNullOrEmpty()) return

        // 显示loading
        showLoading("")
        presenter.verifyCode(email!!, code)
    }

    override fun onSendCodeSuccess(email: String, type: Int) {
        // 验证码发送成功，开始倒计时
        hideLoading()
        // Starts a 60-second countdown on success; on failure it is reset so the user can resend
        // at once.
        form?.startCountdown(60)
    }

    override fun onSendCodeFailed(email: String, type: Int, error: String) {
        hideLoading()
        form?.resetCountdown()
        MessageToaster.show(activity, error)
    }

    override fun onEmpty() {
    }

    override fun submitVerification() {
        hideLoading()
        // Assumes the host is EmailBindChangeActivity, since step navigation lives there.
        val activity = activity as EmailBindChangeActivity
        // 获取当前绑定的邮箱
        val email = SdkConfigStore.getUserInfo()!!.emailAccountName
        // 跳转到步骤2
        activity.goToNextStep(2,email,form?.getVerificationCode())
    }

    override fun onError(error: String) {
        hideLoading()
        MessageToaster.show(activity, error)
    }

    override fun onBackPressed(): Boolean {
        // 直接关闭所在的Activity
        activity?.finish()
        return true
    }

    override fun createPresenter(): EmailBindPresenter {
        return EmailBindPresenter(this)
    }
}
