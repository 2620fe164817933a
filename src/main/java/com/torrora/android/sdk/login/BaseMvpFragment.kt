/*
 * Base for screens built on a BasePresenter. onCreateView makes the presenter first, then inflates
 * getLayoutId and hands the view to bindViews, so bindViews and the clicks it wires may use
 * presenter. It also keeps at most one ProgressDialog.
 */
package com.torrora.android.sdk.login

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment with a presenter, made before its layout is inflated and bound, and one loading
 * dialog.
 */
abstract class BaseMvpFragment<V, P : BasePresenter> : Fragment() {
    protected lateinit var presenter: P
    private var loading: ProgressDialog? = null

    abstract fun getLayoutId(): Int

    abstract fun bindViews(view: View)

    abstract fun createPresenter(): P

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // presenter is lateinit; touching it before onCreateView throws.
        presenter = createPresenter()
        val view = inflater.inflate(getLayoutId(), container, false)
        bindViews(view)
        return view
    }

    fun showLoading(msg: String) {
        // Any earlier dialog is dismissed first, so only one shows at a time.
        hideLoading()
        loading = ProgressDialog.show(requireContext(), null, msg)
    }

    fun hideLoading() {
        loading?.dismiss()
        // Does nothing when no dialog is showing.
        loading = null
    }

    /** Returns true when the fragment has handled back itself. */
    open fun onBackPressed(): Boolean = false
}
