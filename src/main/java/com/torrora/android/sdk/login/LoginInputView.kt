/*
 * Wires up a login form's email and password fields inside an already inflated view tree and
 * restores saved accounts from LoginPrefs. The constructor finds the views, adds input filters,
 * text watchers and click handlers, then fills the email field from the saved account list. The
 * email field can open a PopupWindow listing saved accounts; the popup is rebuilt from
 * historyAccounts each time it opens, and a row's delete button removes that account both from the
 * list and from LoginPrefs. getEmail and getPassword validate first, show an error or hint state
 * on the tips, icons and backgrounds, and return an empty string when the input is invalid.
 * popupWindow is shared state: focus changes, field taps and row taps all dismiss it.
 */
package com.torrora.android.sdk.login

import android.app.Activity
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.torrora.android.sdk.R
import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * The text watchers set up in init use the constructor's activity directly, while the later
 * methods reach it only through activityRef.
 */
class LoginInputView(activity: Activity, parentView: View) {

    /**
     * Only saved accounts that pass InputValidator.isValidEmail, kept in saved order;
     * createHistoryView gets this same list object, so deleting a row shrinks it.
     */
    private val historyAccounts: MutableList<String> = ArrayList()
    /**
     * Held weakly; the validation and popup code falls back to fixed colours, or returns early,
     * once the activity has been collected.
     */
    private var activityRef: WeakReference<Activity>? = WeakReference<Activity>(activity)
    private var emailLayout: LinearLayout? = null
    private var emailInput: EditText? = null
    private var emailClearButton: ImageView? = null
    private var emailAlertIcon: ImageView? = null
    private var emailTips: TextView? = null
    private var passwordLayout: LinearLayout? = null
    private var passwordInput: EditText? = null
    private var passwordTips: TextView? = null
    private var passwordAlertIcon: ImageView? = null
    private var passwordClearButton: ImageView? = null
    private var passwordEyeToggle: ImageView? = null

    private var emailMoreLayout: FrameLayout? = null
    private var emailMoreIcon: ImageView? = null
    /**
     * Null until showHistoryPopup first runs, and replaced by a new window every time the list is
     * opened.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * findViewById returns null for an id that parentView lacks, and every later use goes through
     * a safe call, so a missing view is just skipped.
     */
    init {
        emailLayout = parentView.findViewById<LinearLayout>(R.id.ll_email)
        emailInput = parentView.findViewById<EditText>(R.id.et_email)
        emailClearButton = parentView.findViewById<ImageView>(R.id.iv_email_clear)
        emailAlertIcon = parentView.findViewById<ImageView>(R.id.iv_email_alert)
        emailTips = parentView.findViewById<TextView>(R.id.tv_tips_email)
        passwordLayout = parentView.findViewById<LinearLayout>(R.id.ll_password)
        passwordInput = parentView.findViewById<EditText>(R.id.et_password)
        passwordTips = parentView.findViewById<TextView>(R.id.tv_tips_password)
        passwordAlertIcon = parentView.findViewById<ImageView>(R.id.iv_password_alert)
        passwordClearButton = parentView.findViewById<ImageView>(R.id.iv_password_clear)
        passwordEyeToggle = parentView.findViewById<ImageView>(R.id.iv_password_eye)

        emailMoreLayout = parentView.findViewById<FrameLayout>(R.id.fl_email_more)
        emailMoreIcon = parentView.findViewById<ImageView>(R.id.iv_email_more)

        // One listener shared by both fields: gaining focus closes an open account list, and
        // losing focus does nothing.
        val onFocusChangeListener: View.OnFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                return@OnFocusChangeListener
            }
            if (popupWindow != null && popupWindow!!.isShowing) {
                popupWindow?.dismiss()
            }
        }
        emailInput?.onFocusChangeListener = onFocusChangeListener
        passwordInput?.onFocusChangeListener = onFocusChangeListener

        // Filters run in array order, so CharacterInputFilter sees the text before the
        // 100-character cap is applied; the password field uses the same pattern with a cap of 20.
        val emailFilters = arrayOf<InputFilter>(
            CharacterInputFilter.create(),
            InputFilter.LengthFilter(100)
        )
        emailInput?.filters = emailFilters
        // Tapping a field that already has focus fires no focus change, so this click handler also
        // has to close the popup.
        emailInput?.setOnClickListener { v ->
            if (popupWindow != null && popupWindow!!.isShowing) {
                popupWindow?.dismiss()
            }
        }
        emailClearButton?.setOnClickListener({ v ->
            emailInput?.setText("")
        })

        emailInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Do nothing
            }

            // Any edit puts the field back into hint state: it hides the alert icon and shows the
            // hint text in the hint colour. Clearing the text hides the clear button and the tips.
            // The setText calls further down in init also run this watcher.
            override fun afterTextChanged(s: Editable?) {
                emailAlertIcon?.visibility = View.GONE
                emailTips?.visibility = View.VISIBLE
                emailTips?.setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
                emailTips?.text = activity.resources.getString(R.string.gs_common_msg_email_input_hint)

                if ("" != s?.toString()) {
                    emailClearButton?.visibility = View.VISIBLE
                } else {
                    emailClearButton?.visibility = View.GONE
                    emailTips?.visibility = View.GONE
                }
            }
        })

        // Password
        val passwordFilters = arrayOf<InputFilter>(
            CharacterInputFilter.create(),
            InputFilter.LengthFilter(20)
        )
        passwordInput?.filters = passwordFilters
        passwordInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Do nothing
            }

            // Same reset as the email watcher, except here the eye toggle shows and hides together
            // with the clear button.
            override fun afterTextChanged(s: Editable?) {
                passwordAlertIcon?.visibility = View.GONE
                passwordTips?.visibility = View.VISIBLE
                passwordTips?.setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
                passwordTips?.text = activity.resources.getString(R.string.gs_common_msg_password_input_hint)

                if ("" != s?.toString()) {
                    passwordClearButton?.visibility = View.VISIBLE
                    passwordEyeToggle?.visibility = View.VISIBLE
                } else {
                    passwordClearButton?.visibility = View.GONE
                    passwordEyeToggle?.visibility = View.GONE
                    passwordTips?.visibility = View.GONE
                }
            }
        })

        passwordClearButton?.setOnClickListener(({ v: View ->
            passwordInput?.setText("")
        }))
        // The check compares against the HideReturnsTransformationMethod singleton, so any other
        // method, whether password masking or none at all, counts as hidden, and the tap reveals
        // the text.
        passwordEyeToggle?.setOnClickListener(({ v: View ->
            if (passwordInput?.transformationMethod != HideReturnsTransformationMethod.getInstance()) {
                showPassword()
            } else {
                hidePassword()
            }
        }))
        // Tapping the more button switches the account list: it opens when missing or closed and
        // closes when showing.
        emailMoreLayout?.setOnClickListener(({ v: View ->
            if (popupWindow == null || !popupWindow!!.isShowing) {
                showHistoryPopup()
            } else {
                popupWindow?.dismiss()
            }
        }))

        // Saved accounts are filtered through isValidEmail first. If none are left, the dropdown
        // stays hidden. With one, it prefills the field without a dropdown. With several, it
        // prefills the first account and enables the dropdown.
        val lastLoginInfo = LoginPrefs.lastLoginInfo
        if (lastLoginInfo.historyAccount.isEmpty()) {
            emailMoreLayout?.visibility = View.GONE
        } else {
            for (account in lastLoginInfo.historyAccount) {
                if (InputValidator.isValidEmail(account)) {
                    historyAccounts.add(account)
                }
            }
            if (historyAccounts.size == 0) {
                emailMoreLayout?.visibility = View.GONE
            } else if (historyAccounts.size == 1) {
                emailInput?.setText(historyAccounts[0])
                emailMoreLayout?.visibility = View.GONE
            } else {
                emailMoreLayout?.visibility = View.VISIBLE
                emailMoreLayout?.isClickable = true
                emailMoreLayout?.isFocusable = true
                emailClearButton?.visibility = View.GONE
                emailInput?.setText(historyAccounts[0])
            }
        }
    }

    /**
     * Builds one row per account in a vertical LinearLayout wrapped in a ScrollView. Each row is
     * as wide as emailLayout (or the field if emailLayout is missing) and as tall as the field.
     * The popup is capped at five rows, so extra rows scroll: seven accounts with a field 120 px
     * high give 840 px of rows inside a 600 px window.
     */
    private fun createHistoryView(activity: Activity, historyAccounts: MutableList<String>, emailEdit: EditText): View {
        val layout = LinearLayout(activity)
        layout.setBackgroundColor(Color.TRANSPARENT)
        val itemHeight: Int = emailEdit.height //中间输入框的高度
        val itemParams = LinearLayout.LayoutParams(
            emailLayout?.width ?: emailEdit.width, itemHeight
        )
        for (accountStr in historyAccounts) {
            val itemView: View = activity.layoutInflater.inflate(R.layout.qg_view_login_item, null)
            val accountText: TextView = itemView.findViewById(R.id.qg_txt_login_item)
            accountText.text =accountStr
            // Choosing an account closes the popup, returns the tips to hint state and copies the
            // account into the field, which also runs the email text watcher.
            accountText.setOnClickListener({ v ->
                if (popupWindow != null) {
                    popupWindow!!.dismiss()
                }
                if (emailAlertIcon != null && emailTips != null) {
                    emailAlertIcon!!.visibility = View.GONE
                    emailTips?.setTextColor(activity.resources.getColor(R.color.hw_inputBox_hint_textColor))
                    emailTips?.text = activity.resources.getString(R.string.gs_common_msg_email_input_hint)
                }
                emailEdit.setText(accountText.text.toString())
            })
            val delBtn: ImageView = itemView.findViewById(R.id.qg_img_login_info_delete)
            // Deleting clears the field only if it holds the deleted account, then removes the
            // row, the saved entry and the list entry. When no rows are left, it hides the more
            // icon and closes the popup. Otherwise it resizes the popup to min(5, remaining) rows,
            // for example 3 × 100 px = 300 px.
            delBtn.setOnClickListener(({ v ->
                val key: String = accountText.text.toString()
                if (emailEdit.text.toString() == key) {
                    emailEdit.setText("")
                }
                itemView.visibility = View.GONE
                layout.removeView(itemView)
                LoginPrefs.removeHistoryAccount(key)
                historyAccounts.remove(key)
                if (layout.childCount == 0) {
                    emailMoreIcon?.visibility = View.GONE
                    if (null != popupWindow) {
                        popupWindow!!.dismiss()
                    }
                    historyAccounts.clear()
                } else {
                    layout.invalidate()
                    val width: Int = emailLayout?.width ?: emailEdit.width
                    if (null != popupWindow) {
                        popupWindow!!.update(
                            width,
                            emailEdit.height * min(5, historyAccounts.size)
                        )
                    }
                }
            }))
            // All rows share the one itemParams instance, so they all get the same width and
            // height.
            layout.addView(itemView, itemParams)
        }
        //滚动布局
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = layoutParams
        layout.setPadding(1, 1, 1, 1)
        layout.setBackgroundResource(R.drawable.qg_account_pop_bg)
        // Dividers are drawn only between rows, not above the first or below the last.
        layout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        layout.dividerDrawable = activity.resources.getDrawable(R.drawable.qg_input_divider_s)
        layout.invalidate()
        val scrollView = ScrollView(activity)
        scrollView.addView(layout)
        return scrollView
    }

    /**
     * Uses the decor view's window token, so the keyboard closes whichever field in this window
     * has focus.
     */
    private fun hideKeyboard(activity: Activity) {
        val imm: InputMethodManager = activity.applicationContext.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.getWindow().decorView.windowToken, 0)
    }

    /**
     * Validates the email address the user entered and updates the tips.
     * @return boolean true - 合法
     */
    private fun validateEmail(): Boolean {
        val email: String = emailInput?.let {
            it.text.toString()
        } ?: "null"
        val isValid = InputValidator.isValidEmail(email)

        if (!isValid) {
            emailAlertIcon?.visibility = View.VISIBLE
            emailTips?.visibility = View.VISIBLE
            emailTips?.setTextColor(activityRef?.get()?.resources?.getColor(R.color.hw_alert_content_textColor) ?: Color.YELLOW)

            if (TextUtils.isEmpty(email)) {
                emailTips?.setText(R.string.gs_common_error_email_empty)
            } else {
                emailTips?.setText(R.string.gs_common_error_email_invalid)
            }
            emailLayout?.setBackgroundResource(R.drawable.hw_inputbox_bg_error)
        }  else {
            emailAlertIcon?.visibility = View.GONE
            emailTips?.setTextColor(activityRef?.get()?.resources?.getColor(R.color.hw_inputBox_hint_textColor) ?: Color.WHITE)
            emailTips?.setText(activityRef?.get()?.resources?.getString(R.string.gs_common_msg_email_input_hint))
            emailLayout?.setBackgroundResource(R.drawable.hw_inputbox_bg_normal)
        }
        return isValid
    }

    /**
     * Mirrors validateEmail for the password field, using InputValidator.isValidPassword and the
     * password messages.
     */
    private fun validatePassword(): Boolean {
        val password: String = passwordInput?.text.toString()
        val isValid = InputValidator.isValidPassword(password)

        if (!isValid) {
            passwordAlertIcon?.visibility = View.VISIBLE
            passwordTips?.visibility = View.VISIBLE
            passwordTips?.setTextColor(activityRef?.get()?.resources?.getColor(R.color.hw_alert_content_textColor) ?: Color.YELLOW)

            if (TextUtils.isEmpty(password)) {
                passwordTips?.setText(R.string.gs_common_error_password_empty)
            } else {
                passwordTips?.setText(R.string.gs_common_error_password_invalid)
            }
            passwordLayout?.setBackgroundResource(R.drawable.hw_inputbox_bg_error)
        }  else {
            passwordAlertIcon?.visibility = View.GONE
            passwordTips?.setTextColor(activityRef?.get()?.resources?.getColor(R.color.hw_inputBox_hint_textColor) ?: Color.WHITE)
            passwordTips?.setText(R.string.gs_common_msg_password_input_hint)
            passwordLayout?.setBackgroundResource(R.drawable.hw_inputbox_bg_normal)
        }
        return isValid
    }

    /**
     * Returns without doing anything if the activity has been collected or the email field is
     * missing. It closes the keyboard before opening the list. Height is the field height times
     * min(5, count), for example 2 accounts × 120 px = 240 px; before layout the field height is
     * 0, so the window height is 0 too.
     */
    private fun showHistoryPopup() {
        val activity = activityRef?.get() ?: return
        val emailEdit = emailInput ?: return
        hideKeyboard(activity)
        popupWindow = PopupWindow(
            createHistoryView(
                activity,
                historyAccounts,
                emailEdit
            ),
            emailLayout?.width ?: emailEdit.width,
            emailEdit.height * min(5, historyAccounts.size)
        )
        // INPUT_METHOD_NOT_NEEDED tells the popup it does not need the soft keyboard, which
        // hideKeyboard has just closed.
        popupWindow!!.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        popupWindow?.showAsDropDown(emailEdit)
    }

    /**
     * Safe to call when no popup has been created, because the safe call does nothing on null.
     */
    fun dismissHistoryPopup() {
        popupWindow?.dismiss()
    }

    /**
     * Validating also updates the email tips and background, so calling this shows errors to the
     * user; an empty result means the email was rejected.
     */
    fun getEmail(): String = if (validateEmail()) {
        emailInput?.let {
            it.text.toString()
        } ?: "null"
    } else {
        ""
    }

    /**
     * Same contract as getEmail: it runs validatePassword for its UI side effects and returns an
     * empty string when the password is rejected.
     */
    fun getPassword(): String {
        return if (validatePassword()) {
            passwordInput?.text.toString()
        } else {
            ""
        }
    }

    /**
     * After swapping the transformation method, setSelection puts the cursor back at the end of
     * the text; the eye icon is updated to match the new state.
     */
    fun showPassword() {
        passwordInput?.transformationMethod = HideReturnsTransformationMethod.getInstance()
        passwordInput?.setSelection(passwordInput?.text?.length ?: 0)
        passwordEyeToggle?.setImageResource(R.drawable.hw_eye_open)
    }

    /**
     * Restores masking, keeps the cursor at the end and shows the closed-eye icon, the reverse of
     * showPassword.
     */
    fun hidePassword() {
        passwordInput?.transformationMethod = PasswordTransformationMethod.getInstance()
        passwordInput?.setSelection(passwordInput?.text?.length ?: 0)
        passwordEyeToggle?.setImageResource(R.drawable.hw_eye_close)
    }
}
