/*
 * Forwards a bind result to the QGUserBindCallback the game registered.
 */
package com.sdk.core

import com.torrora.android.sdk.login.SdkCallbackRegistry

object SdkManager {
    /** 1 bound, -1 failed, 0 the user left; goes to the game's QGUserBindCallback. */
    fun notifyBindResult(result: Int) {
        SdkCallbackRegistry.getUserBindCallback().onBindResult(result)
    }
}
