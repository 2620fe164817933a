/*
 * Debouncer that wraps a click listener and drops repeat clicks.
 */
package com.torrora.android.sdk.login

import android.os.SystemClock
import android.view.View

/**
 * Passes a click on unless it comes within 500 ms of the last one passed on.
 */
class ClickListenerWrapper(private val listener: View.OnClickListener) : View.OnClickListener {
    /**
     * Starting at -500 makes the first click always pass, even when elapsedRealtime is still
     * small.
     */
    private var lastClickTime = -MIN_INTERVAL_MS

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        // Clicks at 1000 and 1400 ms: the second is dropped, and a click at 1500 passes. Dropped
        // clicks do not move the window.
        if (now - lastClickTime < MIN_INTERVAL_MS) return
        lastClickTime = now
        listener.onClick(v)
    }

    companion object {
        private const val MIN_INTERVAL_MS = 500L
    }
}
