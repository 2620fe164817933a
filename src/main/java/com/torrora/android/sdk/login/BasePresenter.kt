/*
 * Base presenter that holds its view through a WeakReference.
 */
package com.torrora.android.sdk.login

import java.lang.ref.WeakReference

/**
 * Holds its view weakly, so a result that arrives after the screen is gone is dropped.
 */
open class BasePresenter(view: Any) {
    private val viewRef = WeakReference(view)

    @Suppress("UNCHECKED_CAST")
    fun <V> getView(): V? = viewRef.get() as V?
}
