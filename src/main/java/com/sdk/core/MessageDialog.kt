/*
 * DialogFragment whose message travels in its arguments Bundle, so a recreated fragment still
 * shows it; the OK callback lives only in a field.
 */
package com.sdk.core

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A message with an OK button. show(manager, tag) shows the tag as the message.
 */
class MessageDialog : DialogFragment() {
    interface Callback {
        fun onConfirm()
    }

    private var callback: Callback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setMessage(arguments?.getString(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok) { _, _ -> callback?.onConfirm() }
            .create()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Set before super.show so that onCreateDialog can read it; any earlier arguments are
        // replaced.
        arguments = Bundle().apply { putString(ARG_MESSAGE, tag) }
        super.show(manager, tag)
    }

    fun showWithCallback(manager: FragmentManager, message: String, callback: Callback) {
        // Stored before show, so the dialog's OK button finds it when pressed.
        this.callback = callback
        show(manager, message)
    }

    companion object {
        private const val ARG_MESSAGE = "message"

        @JvmStatic
        fun newInstance(): MessageDialog = MessageDialog()
    }
}
