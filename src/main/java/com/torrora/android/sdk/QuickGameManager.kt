/*
 * Groups the callback contracts the game implements: payment, SDK lifecycle, customer service and
 * bind results.
 */
package com.torrora.android.sdk

import com.torrora.android.sdk.bean.QGUserData
import com.torrora.android.sdk.model.QGUserHolder

/**
 * The callback types the game implements and registers with SdkCallbackRegistry.
 */
object QuickGameManager {
    interface QGPaymentCallback {
        fun onPaySuccess(productId: String?, paymentToken: String?, transactionId: String?, orderId: String?)
        fun onPayFailed(productId: String?, errorCode: String?, errorMsg: String?)
        fun onPayCancel(productId: String?, orderId: String?, errorMsg: String?)
    }

    interface SDKCallback {
        fun onLoginFinished(userData: QGUserData?, holder: QGUserHolder?)
        fun onGooglePlaySub(sku: String?, orderId: String?, isSuccess: Boolean, isAcknowledged: Boolean)
        /**
         * On success error is empty; on failure it is the server message, or empty when there is
         * none.
         */
        fun onInitFinished(success: Boolean, error: String)
        fun onLogout()
    }

    fun interface CustomerServiceCallback {
        fun onCustomerService()
    }

    /**
     * result: 1 bound, -1 failed, 0 the user left the bind screen.
     */
    open class QGUserBindCallback {
        /**
         * Does nothing by default, so a game that registers the base class ignores bind results.
         */
        open fun onBindResult(result: Int) {}
    }
}
