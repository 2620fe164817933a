/*
 * Short-lived prompt that shows a user name after login and closes itself. newInstance stores the
 * text in arguments, onCreate reads it back (empty when missing), and onCreateView shows it cut to
 * 15 characters plus "..." when long. show commits the add allowing state loss and schedules
 * dismissal one second later on the main looper; onDismiss forwards to any listener set through
 * setOnDismissListener.
 */
package com.torrora.android.sdk.login

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.torrora.android.sdk.R

class LoginSuccessDialog : DialogFragment() {
    private var info: String? = null
    private var dismissListener: DialogInterface.OnDismissListener? = null
    private var userNameView: TextView? = null
    /**
     * Dismisses allowing state loss so the delayed call still works if the host state has already
     * been saved.
     */
    private val dismissRunnable = Runnable { dismissAllowingStateLoss() }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        this.dismissListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.QGTransparent)
        info = arguments?.getString("info") ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.hw_dialog_prompt_login_success, container, false)
        userNameView = rootView.findViewById(R.id.tv_userName)
        var s = info!!
        // For example, a 20-character name becomes its first 15 characters plus "..."; because the
        // test is >=, a name of exactly 15 characters also gets the suffix.
        if (s.length >= 15) {
            s = s.substring(0, 15)
            s += "..."
        }
        userNameView?.text = s
        return rootView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        this.dismissListener?.onDismiss(dialog)
    }

    override fun show(fragmentManager: FragmentManager, tag: String?) {
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.add(this, tag)
        fragmentTransaction.commitAllowingStateLoss()
        // The one-second timer starts at commit, not when the view is drawn, so the name may be
        // visible for less than a second.
        Handler(Looper.getMainLooper()).postDelayed(dismissRunnable, 1000)
    }

    companion object {
        @JvmStatic
        fun newInstance(info: String): LoginSuccessDialog {
            val fragment = LoginSuccessDialog()
            val args = Bundle()
            args.putString("info", info)
            fragment.arguments = args

            return fragment
        }
    }
}
