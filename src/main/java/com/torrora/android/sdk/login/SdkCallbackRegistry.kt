/*
 * Keeps one optional callback or listener per SDK event type in a process-wide singleton, so code
 * that fires payment, login, binding, Firebase, tracing or network events can fetch the current
 * receiver from one place. Each setter replaces the stored reference, and the last call wins. Most
 * getters hand back a do-nothing fallback when nothing is stored, so callers can invoke the result
 * without a null check; the fallback is not stored, so a later set still takes effect. The getters
 * for CheckThirdLoginListener, GooglePreRegisterListener and NetworkConnectListener return null
 * when unset, and their callers have to check.
 */
package com.torrora.android.sdk.login

import com.google.firebase.messaging.RemoteMessage
import com.torrora.android.sdk.QuickGameManager
import com.torrora.android.sdk.bean.QGUserData
import com.torrora.android.sdk.firebase.HWFirebaseCallback
import com.torrora.android.sdk.listener.BindFailedListener
import com.torrora.android.sdk.listener.CheckThirdBindListener
import com.torrora.android.sdk.listener.CheckThirdLoginListener
import com.torrora.android.sdk.listener.GooglePreRegisterListener
import com.torrora.android.sdk.listener.GooglePurchaseCallback
import com.torrora.android.sdk.listener.LoginEventTraceListener
import com.torrora.android.sdk.listener.NetworkConnectListener
import com.torrora.android.sdk.listener.SwitchAccountEventTraceListener
import com.torrora.android.sdk.listener.SwitchAccountListener
import com.torrora.android.sdk.listener.UserBindListener
import com.torrora.android.sdk.listener.UserUnBindListener
import com.torrora.android.sdk.model.QGUserHolder

object SdkCallbackRegistry {
    /**
     * Used by getPaymentCallback when no payment callback is registered; every method ignores its
     * arguments, so pay results are dropped.
     */
    private class NoOpPaymentCallback : QuickGameManager.QGPaymentCallback {
        override fun onPaySuccess(productId: String?, paymentToken: String?, transactionId: String?, orderId: String?) {
        }

        override fun onPayFailed(productId: String?, errorCode: String?, errorMsg: String?) {
        }

        override fun onPayCancel(productId: String?, orderId: String?, errorMsg: String?) {
        }
    }

    /**
     * Returned by getSdkCallback when unset, including after setSdkCallback(null); login,
     * subscription, init and logout notifications are discarded.
     */
    private class NoOpSdkCallback : QuickGameManager.SDKCallback {
        override fun onLoginFinished(userData: QGUserData?, holder: QGUserHolder?) {
        }

        override fun onGooglePlaySub(sku: String?, orderId: String?, isSuccess: Boolean, isAcknowledged: Boolean) {
        }

        override fun onInitFinished(success: Boolean, error: String) {
        }

        override fun onLogout() {
        }
    }

    /**
     * Fallback for getFirebaseCallback; new tokens, token lookups and received RemoteMessages are
     * ignored.
     */
    private class NoOpFirebaseCallback : HWFirebaseCallback {
        override fun onNewToken(token: String?) {
        }

        override fun onGetToken(success: Boolean, token: String?) {
        }

        override fun onMessageReceived(message: RemoteMessage?) {
        }
    }

    /**
     * Fallback for getSwitchAccountListener, which swallows switch success, cancel and failure
     * results.
     */
    private class NoOpSwitchAccountListener : SwitchAccountListener {
        override fun onSwitchSuccess(userData: QGUserData) {
        }

        override fun onSwitchCancelled() {
        }

        override fun onSwitchFailure(code: Int, message: String) {
        }
    }

    /**
     * All slots start null and are only written by their setters; nothing here resets them, so a
     * registration stays in place unless a nullable setter is called with null.
     */
    private var customerServiceCallback: QuickGameManager.CustomerServiceCallback? = null
    private var paymentCallback: QuickGameManager.QGPaymentCallback? = null
    private var userBindCallback: QuickGameManager.QGUserBindCallback? = null
    private var sdkCallback: QuickGameManager.SDKCallback? = null
    private var firebaseCallback: HWFirebaseCallback? = null
    private var switchAccountListener: SwitchAccountListener? = null
    private var checkThirdLoginListener: CheckThirdLoginListener? = null
    private var bindFailedListener: BindFailedListener? = null
    private var preRegisterListener: GooglePreRegisterListener? = null
    private var googlePurchaseCallback: GooglePurchaseCallback? = null
    private var loginEventTraceListener: LoginEventTraceListener? = null
    private var switchAccountEventTraceListener: SwitchAccountEventTraceListener? = null
    private var checkThirdBindListener: CheckThirdBindListener? = null
    private var userBindListener: UserBindListener? = null
    private var userUnBindListener: UserUnBindListener? = null
    private var networkConnectListener: NetworkConnectListener? = null

    /**
     * Like the payment, user bind, Firebase, third-login, pre-register, purchase and login-trace
     * setters, this one takes a non-null value, so once set the slot cannot be cleared back to its
     * default through this object.
     */
    fun setCustomerServiceCallback(callback: QuickGameManager.CustomerServiceCallback) {
        customerServiceCallback = callback
    }

    /**
     * With nothing registered, returns a new lambda-backed CustomerServiceCallback that does
     * nothing, so callers get a usable object either way.
     */
    fun getCustomerServiceCallback(): QuickGameManager.CustomerServiceCallback {
        return customerServiceCallback ?: QuickGameManager.CustomerServiceCallback {
            // no-op
        }
    }

    fun setPaymentCallback(callback: QuickGameManager.QGPaymentCallback) {
        paymentCallback = callback
    }

    fun getPaymentCallback(): QuickGameManager.QGPaymentCallback {
        // A new NoOpPaymentCallback is built on every call while unset, so identity comparisons
        // only hold after a callback is registered.
        return paymentCallback ?: NoOpPaymentCallback()
    }

    fun setUserBindCallback(callback: QuickGameManager.QGUserBindCallback) {
        userBindCallback = callback
    }

    fun getUserBindCallback(): QuickGameManager.QGUserBindCallback {
        // Unlike the other defaults, this calls the QGUserBindCallback constructor directly, so
        // the fallback behaves however that base class's own methods do.
        return userBindCallback ?: QuickGameManager.QGUserBindCallback()
    }

    /**
     * Accepts null, which clears the slot so getSdkCallback returns NoOpSdkCallback again.
     */
    fun setSdkCallback(callback: QuickGameManager.SDKCallback?) {
        sdkCallback = callback
    }

    fun getSdkCallback(): QuickGameManager.SDKCallback {
        return sdkCallback ?: NoOpSdkCallback()
    }

    fun setFirebaseCallback(callback: HWFirebaseCallback) {
        firebaseCallback = callback
    }

    fun getFirebaseCallback(): HWFirebaseCallback {
        return firebaseCallback ?: NoOpFirebaseCallback()
    }

    /**
     * Passing null reverts getSwitchAccountListener to NoOpSwitchAccountListener.
     */
    fun setSwitchAccountListener(listener: SwitchAccountListener?) {
        switchAccountListener = listener
    }

    fun getSwitchAccountListener(): SwitchAccountListener {
        return switchAccountListener ?: NoOpSwitchAccountListener()
    }

    fun setCheckThirdLoginListener(callback: CheckThirdLoginListener) {
        checkThirdLoginListener = callback
    }

    /**
     * No fallback here: returns null when unset, so callers must handle the missing listener
     * themselves.
     */
    fun getCheckThirdLoginListener(): CheckThirdLoginListener? {
        return checkThirdLoginListener
    }

    fun setBindFailedListener(listener: BindFailedListener?) {
        bindFailedListener = listener
    }

    /**
     * The lambda takes two parameters and discards both, matching the two-argument shape shared by
     * the login-trace, switch-trace, third-bind, bind and unbind listeners below.
     */
    fun getBindFailedListener(): BindFailedListener {
        return bindFailedListener ?: BindFailedListener { _, _ -> }
    }

    fun setGooglePreRegisterListener(callback: GooglePreRegisterListener) {
        preRegisterListener = callback
    }

    /**
     * Nullable like getCheckThirdLoginListener; an unset pre-register listener comes back as null.
     */
    fun getGooglePreRegisterListener(): GooglePreRegisterListener? {
        return preRegisterListener
    }

    fun setGooglePurchaseCallback(callback: GooglePurchaseCallback) {
        googlePurchaseCallback = callback
    }

    fun getGooglePurchaseCallback(): GooglePurchaseCallback {
        // The default ignores all four purchase arguments.
        return googlePurchaseCallback ?: GooglePurchaseCallback { _, _, _, _ -> }
    }

    fun setLoginEventTraceListener(listener: LoginEventTraceListener) {
        loginEventTraceListener = listener
    }

    fun getLoginEventTraceListener(): LoginEventTraceListener {
        return loginEventTraceListener ?: LoginEventTraceListener { _, _ -> }
    }

    fun setSwitchAccountEventTraceListener(listener: SwitchAccountEventTraceListener?) {
        switchAccountEventTraceListener = listener
    }

    fun getSwitchAccountEventTraceListener(): SwitchAccountEventTraceListener {
        return switchAccountEventTraceListener ?: SwitchAccountEventTraceListener { _, _ -> }
    }

    fun setCheckThirdBindListener(listener: CheckThirdBindListener?) {
        checkThirdBindListener = listener
    }

    fun getCheckThirdBindListener(): CheckThirdBindListener {
        return checkThirdBindListener ?: CheckThirdBindListener { _, _ -> }
    }

    fun setUserBindListener(listener: UserBindListener?) {
        userBindListener = listener
    }

    fun getUserBindListener(): UserBindListener {
        return userBindListener ?: UserBindListener { _, _ -> }
    }

    fun setUserUnBindListener(listener: UserUnBindListener?) {
        userUnBindListener = listener
    }

    fun getUserUnBindListener(): UserUnBindListener {
        return userUnBindListener ?: UserUnBindListener { _, _ -> }
    }

    /**
     * Null is accepted and, since getNetworkConnectListener has no fallback, makes that getter
     * return null again.
     */
    fun setNetworkConnectListener(listener: NetworkConnectListener?) {
        networkConnectListener = listener
    }

    fun getNetworkConnectListener(): NetworkConnectListener? {
        return networkConnectListener
    }
}
