/*
 * Checks SdkCallbackRegistry's getters: the game callback, the bind-failed listener and the
 * payment, Firebase, switch-account, customer-service and user-bind callbacks never return null,
 * and calling their defaults must not throw. The third-login, pre-register and network listeners
 * have no default and return null until set. Each setter must hand back exactly the object it
 * stored.
 */
package com.torrora.android.sdk.login

import com.torrora.android.sdk.QuickGameManager
import com.torrora.android.sdk.TestSdk
import com.torrora.android.sdk.listener.BindFailedListener
import com.torrora.android.sdk.listener.CheckThirdLoginListener
import com.torrora.android.sdk.listener.NetworkConnectListener
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkCallbackRegistryTest {
    @Test
    fun gettersFallBackUntilSet() {
        val game = TestSdk.GameCallback()
        SdkCallbackRegistry.setSdkCallback(game)
        assertSame(game, SdkCallbackRegistry.getSdkCallback())
        SdkCallbackRegistry.setSdkCallback(null)
        // Clearing gives a different, non-null default, which must take onLogout without error.
        assertNotSame(game, SdkCallbackRegistry.getSdkCallback())
        SdkCallbackRegistry.getSdkCallback().onLogout()

        SdkCallbackRegistry.setBindFailedListener(null)
        // With the listener cleared, the default must accept a failure report.
        SdkCallbackRegistry.getBindFailedListener().onFailed(40045, "taken")
        val listener = BindFailedListener { _, _ -> }
        SdkCallbackRegistry.setBindFailedListener(listener)
        assertSame(listener, SdkCallbackRegistry.getBindFailedListener())
        // The listener is cleared again so later tests see the default.
        SdkCallbackRegistry.setBindFailedListener(null)

        // None of these five were set in this test, so each call goes to its default.
        SdkCallbackRegistry.getPaymentCallback().onPayFailed("p", "1", "no")
        SdkCallbackRegistry.getFirebaseCallback().onNewToken("t")
        SdkCallbackRegistry.getSwitchAccountListener().onSwitchCancelled()
        SdkCallbackRegistry.getCustomerServiceCallback().onCustomerService()
        SdkCallbackRegistry.getUserBindCallback().onBindResult(1)

        // These three have no default and return null until set.
        assertNull(SdkCallbackRegistry.getCheckThirdLoginListener())
        assertNull(SdkCallbackRegistry.getGooglePreRegisterListener())
        assertNull(SdkCallbackRegistry.getNetworkConnectListener())
        val check = CheckThirdLoginListener { _, _ -> }
        SdkCallbackRegistry.setCheckThirdLoginListener(check)
        assertSame(check, SdkCallbackRegistry.getCheckThirdLoginListener())
        val network = NetworkConnectListener { }
        SdkCallbackRegistry.setNetworkConnectListener(network)
        assertSame(network, SdkCallbackRegistry.getNetworkConnectListener())
        // Only the network listener is cleared again; the check listener and bind callback stay
        // set after the test.
        SdkCallbackRegistry.setNetworkConnectListener(null)
        val bind = QuickGameManager.QGUserBindCallback()
        // A user-bind callback set here must come back as the same object, replacing the default
        // used above.
        SdkCallbackRegistry.setUserBindCallback(bind)
        assertSame(bind, SdkCallbackRegistry.getUserBindCallback())
    }
}
