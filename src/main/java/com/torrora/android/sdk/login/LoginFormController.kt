/*
 * Wires up a login form on an existing view tree. It looks up the email, password and code fields
 * once at construction, installs filters, text watchers and click listeners, and exposes getters
 * that validate input and show a toast on failure. Clicks on submit and send-code go to listeners
 * the caller supplies through setSubmitListener and setSendCodeListener. The send-code click is
 * passed on only when the email passes validation. After a code is sent, the caller drives the
 * send-code button with startCountdown and can stop it early with resetCountdown. Any view may be
 * absent from the layout, so the code checks each one for null before using it.
 */
package com.torrora.android.sdk.login

import android.app.Activity
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import java.lang.ref.WeakReference

/**
 * 登录表单控制器
 * <p>
 * 职责：
 * 1. 管理登录表单的验证与交互
 * 2. 处理输入框的字符过滤
 * 3. 管理验证码发送倒计时
 * 4. 验证表单输入有效性
 * <p>
 * 功能：
 * - 邮箱输入与验证
 * - 密码输入与验证
 * - 验证码输入与验证
 * - 验证码发送倒计时
 * - 表单提交验证
 */
class LoginFormController(
    activity: Activity?,
    parentView: View
) {

    private var activity = activity
    /** 根视图 */
    private var rootView = parentView

    /** 邮箱布局 */
    private var emailLayout: LinearLayout? = rootView.findViewById(R.id.ll_email)
    /** 验证码布局 */
    private var codeLayout: LinearLayout? = rootView.findViewById(R.id.ll_code)
    /** 密码布局 */
    private var passwordLayout: LinearLayout? = rootView.findViewById(R.id.ll_password)

    /** 邮箱输入框 */
    private var emailInput: EditText? = rootView.findViewById(R.id.et_email)
    /** 密码输入框 */
    private var passwordInput: EditText? = rootView.findViewById(R.id.et_password)
    /** 验证码输入框 */
    private var codeInput: EditText? = rootView.findViewById(R.id.et_code)

    /** 邮箱清除图标 */
    private var emailClearIcon: ImageView? = rootView.findViewById(R.id.iv_email_clear)

    /** 密码清除图标 */
    private var passwordClearIcon: ImageView? = rootView.findViewById(R.id.iv_password_clear)

    /** 密码显示/隐藏图标 */
    private var passwordEyeIcon: ImageView? = rootView.findViewById(R.id.iv_password_eye)

    /** 提交按钮 */
    private var submitButton: Button? = rootView.findViewById(R.id.btn_submit)

    /** 发送验证码按钮 */
    private var sendCodeButton: Button? = rootView.findViewById(R.id.btn_send_code)

    /** Activity 弱引用 */
    private val activityRef = WeakReference(activity)

    /** 提交监听器 */
    private var submitListener: View.OnClickListener? = null

    /**
     * 初始化登录表单控制器
     */
    init {
        // Runs after the view properties above are assigned, because setupListeners reads them.
        // The properties declared below are initialized after it, which does no harm because the
        // listeners read them only on later events.
        setupListeners()
    }

    /** 验证码倒计时定时器 */
    private var sendCodeTimer: CountDownTimer? = null

    /** 发送验证码监听器 */
    private var sendCodeListener: View.OnClickListener? = null

    /** 密码可见性标志 */
    private var passwordVisible = false

    /**
     * 发送验证码按钮点击事件
     */
    private fun onSendCodeClick(view: View) {
        // 验证邮箱是否有效
        if (emailInput == null || InputValidator.isValidEmail(getEmail())) {
            // 触发发送验证码事件
            if (sendCodeListener != null) {
                // The condition calls getEmail, which shows an error toast when the email is
                // invalid, so an invalid address both warns the user and keeps the listener from
                // firing. With no email field, the listener fires without any check.
                sendCodeListener!!.onClick(view)
            }
        }
    }

    /**
     * 邮箱输入框点击事件
     */
    private fun onEmailInputClick(view: View) {}

    /**
     * 清除邮箱输入框内容
     */
    private fun clearEmail(view: View) {
        emailInput?.setText("")
    }

    /**
     * 校验表单输入是否有效
     */
    private fun isFormValid(): Boolean {
        // A field missing from the layout counts as valid. The code is checked only while the code
        // layout is visible: with codeLayout GONE, a valid email and password give true whatever
        // the code field holds.
        val emailValid = emailInput == null || InputValidator.isValidEmail(emailInput!!.getText().toString())
        val passwordValid = passwordInput == null || InputValidator.isValidPassword(passwordInput!!.getText().toString())
        val codeValid =
            if (codeInput == null || (codeLayout != null && codeLayout!!.visibility == View.GONE))
                true
            else
                InputValidator.isCode(codeInput!!.getText().toString())
        return emailValid && passwordValid && codeValid
    }

    /**
     * 提交按钮点击事件
     */
    private fun onSubmitClick(view: View) {
        if (submitListener != null) {
            submitListener!!.onClick(view)
        }
    }

    /**
     * 设置输入框监听器
     */
    private fun setupListeners() {
        // Password input is capped at 20 characters and email at 100, each after
        // CharacterInputFilter has run.
        if (passwordInput != null) {
            passwordInput!!.setFilters(
                arrayOf(
                    CharacterInputFilter.create(),
                    InputFilter.LengthFilter(20)
                )
            )
        }
        if (emailInput != null) {
            emailInput!!.setFilters(arrayOf(CharacterInputFilter.create(), InputFilter.LengthFilter(100)))
        }
        if (emailInput != null) {
            emailInput!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                }

                override fun afterTextChanged(editable: Editable) {
                    val emailInputValue = getEmailInput()
                    if ("" != emailInputValue?.getText().toString()) {
                        if (emailClearIcon != null) {
                            emailClearIcon!!.visibility = View.VISIBLE
                        }
                    } else {
                        if (emailClearIcon != null) {
                            emailClearIcon!!.visibility = View.GONE
                        }
                    }
                    isFormValid()
                }
            })
        }
        if (emailInput != null) {
            emailInput!!.setOnClickListener { view -> onEmailInputClick(view) }
        }
        if (emailClearIcon != null) {
            emailClearIcon!!.setOnClickListener { view -> clearEmail(view) }
        }
        if (passwordInput != null) {
            passwordInput!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                }

                override fun afterTextChanged(editable: Editable) {
                    // Each character in the range 19968..40959 that the loop finds is deleted in
                    // place. Changing the Editable here calls afterTextChanged again with the new
                    // text.
                    if (editable.length > 0) {
                        var i = 0
                        while (i < editable.length) {
                            val c = editable[i]
                            // 删除 CJK 统一汉字（U+4E00 到 U+9FFF）
                            if (c.code in 19968..40959) {
                                editable.delete(i, i + 1)
                            }
                            ++i
                        }
                    }
                    // The eye icon follows the text only while passwordVisible is false; the clear
                    // icon always does. Emptying the field hides both.
                    if ("" != passwordInput?.getText().toString()) {
                        if (!passwordVisible && passwordEyeIcon != null) {
                            passwordEyeIcon!!.visibility = View.VISIBLE
                        }
                        if (passwordClearIcon != null) {
                            passwordClearIcon!!.visibility = View.VISIBLE
                        }
                    } else {
                        if (!passwordVisible && passwordEyeIcon != null) {
                            passwordEyeIcon!!.visibility = View.GONE
                        }
                        if (passwordClearIcon != null) {
                            passwordClearIcon!!.visibility = View.GONE
                        }
                    }
                    isFormValid()
                }
            })
        }
        if (passwordEyeIcon != null) {
            passwordEyeIcon!!.setOnClickListener { view -> togglePasswordVisibility(view) }
        }
        if (passwordClearIcon != null) {
            passwordClearIcon!!.setOnClickListener { view -> clearPassword(view) }
        }
        if (codeInput != null) {
            codeInput!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                }

                override fun afterTextChanged(editable: Editable) {
                    isFormValid()
                }
            })
        }
        if (submitButton != null) {
            submitButton!!.setOnClickListener { view -> onSubmitClick(view) }
        }
        if (sendCodeButton != null) {
            sendCodeButton!!.setOnClickListener { view -> onSendCodeClick(view) }
        }
    }

    /**
     * 清除密码输入框内容
     */
    private fun clearPassword(view: View) {
        passwordInput?.setText("")
    }

    /**
     * 切换密码可见性
     */
    private fun togglePasswordVisibility(view: View) {
        // Any transformation other than HideReturns, including the default password mask, counts
        // as hidden, so the first tap reveals the text. The identity check works because both
        // methods are shared singleton instances.
        if (passwordInput?.getTransformationMethod() !== HideReturnsTransformationMethod.getInstance()) {
            passwordInput?.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
            if (passwordInput != null) {
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text.
                passwordInput!!.setSelection(passwordInput!!.getText().length)
            }
            passwordEyeIcon?.setImageResource(R.drawable.hw_eye_open)
        } else {
            passwordInput?.setTransformationMethod(PasswordTransformationMethod.getInstance())
            if (passwordInput != null) {
                passwordInput!!.setSelection(passwordInput!!.getText().length)
            }
            passwordEyeIcon?.setImageResource(R.drawable.hw_eye_close)
        }
    }

    /**
     * 获取邮箱输入框的值
     * <p>
     * @return 邮箱字符串，如果验证失败则返回空字符串
     */
    fun getEmail(): String {
        // If emailInput is null, the safe call yields null, and toString turns it into the text
        // "null", which then goes through validation.
        val email = emailInput?.getText().toString()
        if (InputValidator.isValidEmail(email)) {
            return email
        }
        // activityRef.get() may be null once the activity is gone. The message text comes from the
        // SDK context, not from the activity.
        MessageToaster.show(activityRef.get(), getString(R.string.gs_common_error_email_invalid))
        return ""
    }

    /**
     * 设置发送验证码监听器
     *
     * @param listener 点击监听器
     */
    fun setSendCodeListener(listener: View.OnClickListener?) {
        // Receives the send-code button click after onSendCodeClick's email check.
        sendCodeListener = listener
    }

    /**
     * 获取验证码输入框的值
     * <p>
     * @return 验证码字符串，如果验证失败则返回空字符串
     */
    fun getVerificationCode(): String {
        val code = codeInput
        if (code != null) {
            // A valid typed code is returned before the configuration flag below is consulted.
            if (InputValidator.isCode(code.getText().toString())) {
                // 验证通过，返回验证码
                return codeInput!!.getText().toString()
            }
        }
        // 如果配置了关闭邮箱验证，则返回固定验证码
        if (SdkConfigStore.getInitData()!!.productConfig!!.closeBdMailVerify) {
            // Reached only when the typed code is missing or invalid and the flag is set. The !!
            // calls above throw if init data or its productConfig is null.
            return "000000"
        }
        // Chooses between the empty-code and invalid-code messages; with no code field, the
        // invalid message is shown. Both paths return the empty string.
        if (this.codeInput != null && this.codeInput!!.getText().toString().length == 0) {
            MessageToaster.show(activityRef.get(), getString(R.string.gs_common_error_code_empty))
        } else {
            MessageToaster.show(activityRef.get(), getString(R.string.gs_common_error_code_invalid))
        }
        return ""
    }

    /**
     * 获取资源字符串
     */
    private fun getString(resId: Int): String {
        // Resolves strings through the SDK context, so messages still resolve after the weak
        // activity reference is cleared.
        return SDKImpl.getInstance().getContext().resources.getString(resId)
    }

    /**
     * 获取密码输入框的值
     * <p>
     * @return 密码字符串，如果验证失败则返回空字符串
     */
    fun getPassword(): String {
        // Same pattern as getEmail: returns the validated text, or shows a toast and returns the
        // empty string.
        val password = passwordInput?.getText().toString()
        if (InputValidator.isValidPassword(password)) {
            // 验证通过，返回密码
            return password
        }

        MessageToaster.show(activityRef.get(), getString(R.string.gs_common_error_password_invalid))
        return ""
    }

    /**
     * 获取邮箱输入框
     * <p>
     * @return 邮箱输入框实例
     */
    fun getEmailInput(): EditText? {
        return emailInput
    }

    /**
     * 重置倒计时
     */
    fun resetCountdown() {
        // Cancelling stops further onTick and onFinish calls, so a pending tick does not overwrite
        // the button text set below.
        if (sendCodeTimer != null) {
            sendCodeTimer!!.cancel()
            sendCodeTimer = null
        }

        if (sendCodeButton != null) {
            sendCodeButton!!.text = getString(R.string.gs_common_btn_send_code)
            sendCodeButton!!.setEnabled(true)
        }
    }

    /**
     * 清除输入内容
     */
    fun clearInputs() {

        // setText on each field fires that field's text watcher, so the clear icons hide and the
        // form check runs again.
        if (passwordInput != null) {
            passwordInput!!.setText("")
        }
        if (emailInput != null) {
            emailInput!!.setText("")
        }
        if (this.codeInput != null) {
            codeInput!!.setText("")
        }
    }

    /**
     * 开始验证码倒计时
     *
     * @param interval 倒计时时长（秒）
     */
    fun startCountdown(interval: Int) {
        // The button stays disabled until onFinish or resetCountdown enables it again. interval *
        // 1000L is computed as a Long, so large second counts do not overflow Int.
        if (sendCodeButton != null) {
            sendCodeButton!!.setEnabled(false)
        }
        // interval is in seconds and ticks come every 1000 ms. For example, 60 gives 60000 ms. The
        // first tick arrives a little under 60000 ms left and shows "60s". Ticks round up, so 59
        // 400 ms shows "60s".
        sendCodeTimer = object : CountDownTimer(interval * 1000L, 1000) {
            override fun onTick(l: Long) {
                if (sendCodeButton == null) {
                    return
                }
                val seconds = (l + 999) / 1000
                sendCodeButton!!.text = "${seconds}s"
            }

            // When the timer ends on its own, the label goes back to the send-code text and the
            // button is enabled again, the same end state resetCountdown gives.
            override fun onFinish() {
                if (sendCodeButton != null) {
                    sendCodeButton!!.text = getString(R.string.gs_common_btn_send_code)
                }
                if (sendCodeButton == null) {
                    return
                }
                sendCodeButton!!.setEnabled(true)
            }
        }
        // The timer is kept in sendCodeTimer so resetCountdown can cancel it; calling
        // startCountdown again replaces that reference.
        sendCodeTimer!!.start()
    }

    /**
     * 设置提交监听器
     *
     * @param listener 点击监听器
     */
    fun setSubmitListener(listener: View.OnClickListener?) {
        // The listener receives the submit button as its view. It can read values through
        // getEmail, getPassword and getVerificationCode, which validate them and show toasts on
        // failure.
        submitListener = listener
    }
}
