/*
 * Short toast helpers taking either a text or a string resource.
 */
package com.torrora.android.sdk.login

import android.content.Context
import android.widget.Toast

/**
 * Short toasts; a null context or an empty text shows nothing.
 */
object MessageToaster {
    fun show(context: Context?, msg: String?) {
        if (context == null || msg.isNullOrEmpty()) return
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun show(context: Context?, resId: Int) {
        // A null context gives a null text, which the text overload then ignores.
        show(context, context?.getString(resId))
    }
}
