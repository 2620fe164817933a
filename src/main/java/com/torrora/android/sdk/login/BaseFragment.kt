/*
 * Ties EventBus registration to the started state and gives the host activity a back hook.
 */
package com.torrora.android.sdk.login

import androidx.fragment.app.Fragment
import org.greenrobot.eventbus.EventBus

/**
 * A fragment that receives EventBus events while it is started.
 */
open class BaseFragment : Fragment() {
    /** Returns true when the fragment has handled back itself. */
    open fun onBackPressed(): Boolean = false

    override fun onStart() {
        super.onStart()
        // EventBus throws if the subclass has no @Subscribe method.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        // Unregistered before super.onStop, so no event reaches a stopped fragment.
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
}
