/*
 * One helper that builds and shows a platform AlertDialog.
 */
package com.sdk.core

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

object DialogUtils {
    /** A platform alert with one OK button. */
    fun showAlertDialog(activity: Activity, title: String?, message: String?, listener: DialogInterface.OnClickListener?) {
        // A null title or message leaves that part out, and a null listener makes OK only dismiss
        // the dialog.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .show()
    }
}
