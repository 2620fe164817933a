/*
 * Single-method callback types, mostly declared as fun interface so that a Kotlin caller can pass
 * a lambda.
 */
package com.torrora.android.sdk.listener

import com.torrora.android.sdk.bean.QGUserData

/** The listener types the game can register with SdkCallbackRegistry. */
fun interface BindFailedListener {
    fun onFailed(code: Int, msg: String?)
}

fun interface CheckThirdBindListener {
    fun onResult(type: Int, bound: Boolean)
}

fun interface CheckThirdLoginListener {
    fun onResult(type: Int, canLogin: Boolean)
}

fun interface GooglePreRegisterListener {
    fun onPreRegisterReward(productId: String?)
}

fun interface GooglePurchaseCallback {
    fun onPurchase(productId: String?, orderId: String?, purchaseToken: String?, success: Boolean)
}

fun interface LoginEventTraceListener {
    /**
     * The event name and its string parameters; both may be null.
     */
    fun onEvent(eventName: String?, params: Map<String, String>?)
}

fun interface NetworkConnectListener {
    fun onConnectChanged(connected: Boolean)
}

fun interface SwitchAccountEventTraceListener {
    /**
     * Same shape as LoginEventTraceListener but a separate type, so the two event streams are
     * registered apart.
     */
    fun onEvent(eventName: String?, params: Map<String, String>?)
}

/**
 * A plain interface because it has three outcomes: success carries the new user, failure a code
 * and message.
 */
interface SwitchAccountListener {
    fun onSwitchSuccess(userData: QGUserData)
    fun onSwitchCancelled()
    fun onSwitchFailure(code: Int, message: String)
}

fun interface UserBindListener {
    fun onBind(type: Int, success: Boolean)
}

fun interface UserUnBindListener {
    fun onUnBind(type: Int, success: Boolean)
}
