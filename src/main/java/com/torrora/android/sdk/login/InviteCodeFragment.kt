/*
 * Shows an invite-code entry screen and passes the typed code to the hosting activity. onAttach
 * keeps a weak reference to the context only when it implements InviteCodeHost. The exit button,
 * back press and submit button all go through that reference, so they do nothing when no such host
 * is attached. A text watcher keeps the clear icon and the submit button in step with the input.
 * onEvent shows a toast with the result of an event whose action matches the invite-code
 * activation.
 */
package com.torrora.android.sdk.login

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.torrora.android.sdk.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

class InviteCodeFragment : BaseFragment() {
    private var codeInput: EditText? = null
    private var clearIcon: ImageView? = null
    /**
     * Weak, so the fragment does not keep the host activity alive; assigned only in onAttach.
     */
    private var listenerRef: WeakReference<InviteCodeHost>? = null

    /**
     * Returns true whether or not a host is attached; closing the screen is left to the host.
     */
    override fun onBackPressed(): Boolean {
        listenerRef?.get()?.closeInviteCode()
        return true
    }

    private fun initViews(view: View) {
        codeInput = view.findViewById(R.id.et_code)
        clearIcon = view.findViewById(R.id.iv_clear)
        val exitButton = view.findViewById<View?>(R.id.ib_exit)
        val submitView = view.findViewById<TextView?>(R.id.tv_submit)
        if (exitButton != null) {
            exitButton.setOnClickListener { view -> this.onBackClick(view) }
        }
        if (submitView != null) {
            submitView.setOnClickListener { view -> onSubmitClick(view) }
        }
        if (this.codeInput != null) {
            // Filters run in array order, and LengthFilter caps the code at 100 characters.
            codeInput!!.filters = arrayOf<InputFilter>(
                CharacterInputFilter.create(),
                InputFilter.LengthFilter(100)
            )
        }
        if (this.clearIcon != null) {
            clearIcon!!.setOnClickListener { view -> clearInput(view) }
        }
        if (codeInput != null) {
            codeInput!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                }

                override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                }

                override fun afterTextChanged(editable: Editable?) {
                    // The clear icon is hidden while the text is empty and shown otherwise.
                    if ("" == editable?.toString()) {
                        if (clearIcon != null) {
                            clearIcon!!.visibility = View.GONE
                        }
                    } else if (clearIcon != null) {
                        clearIcon!!.visibility =
                            View.VISIBLE
                    }
                    if (submitView == null) {
                        return
                    }
                    var isEnabled = false
                    // 至少输入 4 个字符才可提交
                    if ((editable?.length ?: 0) >= 4) {
                        isEnabled = true
                    }
                    // Example: "abc" leaves the button disabled and "abcd" enables it; a null
                    // Editable counts as length 0.
                    submitView.isEnabled = isEnabled
                }
            })
        }
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    private fun clearInput(view: View) {
        if (codeInput != null) {
            codeInput!!.setText("")
        }
    }

    private fun onSubmitClick(view: View) {
        // Submits only non-empty text, and only when onAttach stored a host reference that has not
        // been cleared.
        val text: String = codeInput?.text.toString()
        if (!TextUtils.isEmpty(text) && listenerRef != null) {
            listenerRef!!.get()?.submitInviteCode(text)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InviteCodeHost) {
            listenerRef = WeakReference(context)
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        val rootView = layoutInflater.inflate(R.layout.hw_fragment_invite_code, viewGroup, false)
        initViews(rootView)
        return rootView
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EmailCodeEvent?) {
        // Only events with this action are handled; other EmailCodeEvent posts are ignored.
        // Delivery is on the main thread, so the toast can be shown directly, but requireActivity
        // throws if the fragment is detached.
        if (null != event && "action.active_invite_code" == event.action) {
            if (event.success) {
                MessageToaster.show(requireActivity(), R.string.gs_common_msg_success)
            } else {
                MessageToaster.show(requireActivity(), event.message)
            }
        }
    }
}
