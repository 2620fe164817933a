/*
 * Base for the SDK's activities: the subclass supplies its presenter, which exists only after
 * onCreate, and the helpers keep at most one loading dialog and finish with an OK or a cancelled
 * result for the caller.
 */
package com.torrora.android.sdk.mvp

import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.torrora.android.sdk.login.BasePresenter

/**
 * An activity with a presenter made in onCreate and one loading dialog.
 */
abstract class MvpBaseActivity<P : BasePresenter> : FragmentActivity() {
    /**
     * Reading this before onCreate has run throws, because lateinit is still unset.
     */
    protected lateinit var presenter: P
    private var loading: ProgressDialog? = null

    abstract fun createPresenter(): P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter()
    }

    fun showLoading(msg: String) {
        // Closing any earlier dialog first keeps repeated calls from leaving an older dialog on
        // screen with no reference to it.
        dismissLoading()
        loading = ProgressDialog.show(this, null, msg)
    }

    fun dismissLoading() {
        loading?.dismiss()
        loading = null
    }

    fun finishWithOK() {
        setResult(RESULT_OK)
        finish()
    }

    fun finishWithFail() {
        setResult(RESULT_CANCELED)
        finish()
    }
}
