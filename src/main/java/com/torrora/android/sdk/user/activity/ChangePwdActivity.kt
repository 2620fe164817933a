/*
 * Lets a signed-in user change their password: they enter the old and new passwords, and each
 * field has an eye icon that shows or hides its text. The submit button checks both passwords
 * locally and only then shows loading and calls ChangePasswordPresenter.changePassword. The
 * presenter answers through onPasswordChanged or showError, and both dismiss that loading. On
 * success, a dialog waits for confirmation, then closes the screen and starts a new login through
 * SDKImpl.
 */
package com.torrora.android.sdk.user.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.mvp.MvpBaseActivity
import com.torrora.android.sdk.login.ChangePasswordPresenter
import com.torrora.android.sdk.login.CharacterInputFilter
import com.torrora.android.sdk.login.InputValidator
import com.sdk.core.MessageDialog
import com.torrora.android.sdk.login.MessageToaster

class ChangePwdActivity : MvpBaseActivity<ChangePasswordPresenter>(), ChangePasswordPresenter.ChangePasswordView {
    private var newPwdInput: EditText? = null
    private var oldPwdInput: EditText? = null
    private var submitButton: TextView? = null
    private var eyeNewIcon: ImageView? = null
    private var eyeOldIcon: ImageView? = null

    companion object {
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, ChangePwdActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.hw_activity_changepassword)
        this.initViews()
    }

    fun initViews() {
        newPwdInput = findViewById<EditText>(R.id.et_new_pw)
        oldPwdInput = findViewById<EditText>(R.id.et_old_pw)
        submitButton = findViewById<TextView>(R.id.bt_submit)
        eyeNewIcon = findViewById<ImageView>(R.id.iv_password_eye_new)
        eyeOldIcon = findViewById<ImageView>(R.id.iv_password_eye_old)

        eyeNewIcon?.setOnClickListener(View.OnClickListener {
            // The method is compared by identity with the shared HideReturns instance, so any
            // other method, the password mask or none, counts as hidden, and a tap switches to
            // showing the text.
            if (newPwdInput?.getTransformationMethod() !== HideReturnsTransformationMethod.getInstance()) {
                newPwdInput?.transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
                // Changing the transformation method can move the cursor, so it is put back after
                // the last character; an empty field gives position 0.
                newPwdInput?.setSelection(newPwdInput?.getText()?.length ?: 0)
                eyeNewIcon?.setImageResource(R.drawable.hw_eye_open)
            } else {
                newPwdInput?.transformationMethod =
                    PasswordTransformationMethod.getInstance()
                // Hiding the text again also puts the cursor back at the end and switches the icon
                // back to the closed eye.
                newPwdInput?.setSelection(newPwdInput?.getText()?.length ?: 0)
                eyeNewIcon?.setImageResource(R.drawable.hw_eye_close)
            }
        })

        eyeOldIcon?.setOnClickListener(View.OnClickListener {
            // This is the same show/hide toggle as for the new-password field, applied to the
            // old-password field and its own icon.
            if (oldPwdInput?.getTransformationMethod() !== HideReturnsTransformationMethod.getInstance()) {
                oldPwdInput?.transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
                oldPwdInput?.setSelection(oldPwdInput?.getText()?.length ?: 0)
                eyeOldIcon?.setImageResource(R.drawable.hw_eye_open)
            } else {
                oldPwdInput?.transformationMethod =
                    PasswordTransformationMethod.getInstance()
                oldPwdInput?.setSelection(oldPwdInput?.getText()?.length ?: 0)
                eyeOldIcon?.setImageResource(R.drawable.hw_eye_close)
            }
        })
        submitButton?.setClickable(false)

        submitButton?.setOnClickListener(View.OnClickListener {
            val newPw = newPwdInput?.text.toString()
            val oldPw = oldPwdInput?.text.toString()
            // Both passwords must pass InputValidator before anything else is checked, so an
            // invalid password shows the invalid-password message even when both fields are equal.
            if (!InputValidator.isValidPassword(oldPw) || !InputValidator.isValidPassword(newPw)) {
                MessageToaster.show(this@ChangePwdActivity, R.string.gs_common_error_password_invalid)
            } else if (newPw == oldPw) {
                MessageToaster.show(this@ChangePwdActivity, R.string.hw_changePassword_can_not_equal)
            } else {
                showLoading("")
                presenter.changePassword(oldPw, newPw)
            }
        })

        // Each field keeps only characters that CharacterInputFilter lets through and at most 20
        // characters; typed or pasted text past 20 is cut off.
        newPwdInput?.filters = arrayOf(CharacterInputFilter.create(), InputFilter.LengthFilter(20))
        oldPwdInput?.filters = arrayOf(
            CharacterInputFilter.create(),
            InputFilter.LengthFilter(20)
        )
        // The exit button closes the screen without any result or notification.
        this.findViewById<View>(R.id.ib_exit)
            ?.setOnClickListener(View.OnClickListener { view: View? -> finish() })
    }


    override fun onPasswordChanged() {
        dismissLoading()
        MessageDialog.newInstance().showWithCallback(
            supportFragmentManager,
            getString(R.string.gs_common_msg_success),
            object : MessageDialog.Callback {
                override fun onConfirm() {
                    // finish runs before reLogin, and the closed activity is still passed as the
                    // context for the new login.
                    finish()
                    SDKImpl.getInstance().reLogin(this@ChangePwdActivity)
                }
            })
    }

    /**
     * Any failure message from the presenter is shown as a toast and the screen stays open, so the
     * user can try again.
     */
    override fun showError(msg: String?) {
        dismissLoading()
        MessageToaster.show(this@ChangePwdActivity, msg)
    }

    override fun createPresenter(): ChangePasswordPresenter {
        return ChangePasswordPresenter(this)
    }
}
