/*
 * Email registration screen that collects email, password, an optional verification code and an
 * optional referral code, then hands them to the host activity. The host must implement
 * RegisterCallback; onAttach keeps it as a weak reference, and both the register and send-code
 * clicks go through it, so they do nothing when the host is not a RegisterCallback. Which rows
 * appear depends on the init product config: the code row follows regMailVerify and the referral
 * row follows regInvite.isOpen. Send-code results arrive as EmailCodeEvent and drive the form's
 * countdown, and the agreement checkbox is persisted through AgreementPrefs.
 */
package com.torrora.android.sdk.login

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

class RegisterFragment : BaseFragment() {
    private lateinit var parentView: View
    private var listener: WeakReference<RegisterCallback>? = null
    private var agreeCheckBox: CheckBox? = null
    /**
     * Mirrors the stored agreement state so preferences are written only when the checkbox really
     * changes.
     */
    private var agreed = false
    private var inputForm: LoginFormController? = null
    private var referralCodeInput: EditText? = null
    private var referralCodeLayout: LinearLayout? = null
    /**
     * Starts true so the first onStart clears the form; setPendingStart(true) arms another clear.
     */
    private var pendingStart = true

    private fun initViews() {
        agreeCheckBox = parentView.findViewById(R.id.cb_agree)
        referralCodeInput = parentView.findViewById(R.id.et_referral_code)
        referralCodeLayout = parentView.findViewById(R.id.ll_referral_code)
        val userAgreementTextView = parentView.findViewById<TextView>(R.id.tv_user_agreement)
        val ll_code = parentView.findViewById<LinearLayout>(R.id.ll_code)
        // Assumes init data and its product config are already loaded.
        val regMailVerify=SdkConfigStore.getInitData()!!.productConfig!!.regMailVerify
        if(regMailVerify){
            ll_code?.setVisibility(View.VISIBLE)
        }
        else{
            ll_code?.setVisibility(View.GONE)
        }

        agreed = AgreementPrefs.isAgreed(requireContext())
        agreeCheckBox?.isChecked = agreed
        // When either app-config flag is on, the checkbox and agreement text are hidden and the
        // box is checked, so the agreement check in onRegisterClick passes; the listener is bound
        // later, so this does not write to AgreementPrefs.
        if (SDKImpl.getInstance().getAppConfig().showServicesAndPrivacyPolicy() || SDKImpl.getInstance().getAppConfig().showLoginServicesAndPrivacyPolicy()) {
            agreeCheckBox?.setVisibility(View.GONE)
            userAgreementTextView?.setVisibility(View.GONE)
            agreeCheckBox?.isChecked = true
        } else {
            ServiceTermsLinker.link(requireActivity(), userAgreementTextView)
        }

        inputForm = LoginFormController(requireActivity(), parentView).apply {
            setSendCodeListener(View.OnClickListener { v -> onSendCodeClick(v) })
            setSubmitListener(View.OnClickListener { v -> onRegisterClick(v) })
        }
        val data = SdkConfigStore.getInitData()
        if (data?.productConfig?.regInvite?.isOpen == true) {
            referralCodeLayout?.visibility = View.VISIBLE
        } else {
            referralCodeLayout?.visibility = View.GONE
        }
        val titleLogo = parentView.findViewById<View>(R.id.iv_login_logo)
        val titleText = parentView.findViewById<View>(R.id.tv_title)
        // Logo and title text are exclusive: exactly one of them is visible.
        titleLogo?.visibility = if (SdkUiConfig.get().isShowLogo) View.VISIBLE else View.GONE
        titleText?.visibility = if (SdkUiConfig.get().isShowLogo) View.GONE else View.VISIBLE
    }

    private fun bindListeners() {
        val exitBtn = parentView.findViewById<View>(R.id.ib_exit)
        exitBtn?.setOnClickListener { v ->
            requireActivity().onBackPressed()
        }

        agreeCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Skips the write when the state already matches.
                if (agreed != true) {
                    agreed = true
                    AgreementPrefs.setAgreed(requireContext(), agreed)
                }
            } else {
                if (agreed != false) {
                    agreed = false
                    AgreementPrefs.setAgreed(requireContext(), agreed)
                }
            }
        }
    }

    private fun onRegisterClick(v: View) {
        // Only the agreement check shows a message; missing email, password or code return
        // silently.
        if (agreeCheckBox?.isChecked != true) {
            MessageToaster.show(activity, SDKImpl.getInstance().getContext().getString(R.string.sdk_agreement_content3))
            return
        }
        val account = inputForm?.getEmail()
        if (account.isNullOrEmpty()) {
            return
        }
        val password = inputForm?.getPassword()
        if (password.isNullOrEmpty()) {
            return
        }
        val regMailVerify = SdkConfigStore.getInitData()!!.productConfig!!.regMailVerify
        // With verification on, a missing code becomes "" and is rejected; with it off, code is
        // null and reaches onRegister as null.
        val code = if (regMailVerify) inputForm?.getVerificationCode()?:"" else null
        if (regMailVerify && code.isNullOrEmpty()) {
            return
        }
        val data = SdkConfigStore.getInitData()
        // The referral code is "" when invites are closed, otherwise the field text.
        val referralCode = if (data?.productConfig?.regInvite?.isOpen == true) {
            referralCodeInput?.text.toString()
        } else {""}
        listener?.get()?.onRegister(account, password, code, referralCode)
    }

    private fun onSendCodeClick(v: View) {
        val email = inputForm?.getEmail()
        if (email.isNullOrBlank()) {
            return
        }
        // 1 is the code purpose for registration, while the email change flow passes 3.
        listener?.get()?.onSendCode(email, 1)
    }

    fun setPendingStart(pendingStart: Boolean) {
        this.pendingStart = pendingStart
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is RegisterCallback) {
            // The weak reference keeps this fragment from holding the activity alive after it is
            // destroyed.
            this.listener = WeakReference(context)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        parentView = inflater.inflate(R.layout.hw_fragment_register, container, false)

        UserAccountManager.init()

        initViews()

        bindListeners()

        return parentView
    }

    /**
     * Runs on the main thread so the countdown can update views; statuses other than the two below
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSendEmailCodeResult(event: EmailCodeEvent) {
        Log.d("GSRegisterFragment", "onSendEmailCodeResult: "+event.status)
        when (event.status) {
            "send_code.success" -> {
                inputForm?.startCountdown(60)
            }
            "send_code.failed" -> {
                inputForm?.resetCountdown()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        //此处处理清除该页面的输入内容，start生命周期触发才是第一次进入注册页面
        if (pendingStart) {
            inputForm?.clearInputs()
            pendingStart = false
        }
    }

    companion object {
        fun create(): RegisterFragment {
            return RegisterFragment()
        }
    }
}
