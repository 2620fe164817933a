/*
 * Test helpers shared by the SDK tests: start brings up a configured account server and blocks
 * until the SDK has initialised against it, waitFor drives the paused Robolectric main looper
 * until a condition holds, and signIn creates an account and stores it as the current user.
 * Callers must stop the returned server themselves.
 */
package com.torrora.android.sdk

import accountserver.AccountServer
import android.os.Looper
import com.torrora.android.sdk.bean.QGUserData
import com.torrora.android.sdk.login.SdkCallbackRegistry
import com.torrora.android.sdk.login.SdkConfigStore
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared test set-up: the account-server stand-in, SDK init, and waiting for main-thread answers. */
object TestSdk {
    /** Starts a fresh stand-in, configured before init, and initialises the SDK against it. */
    fun start(configure: AccountServer.() -> Unit = {}): AccountServer {
        // configure runs before start, so the init request already sees the flags it sets.
        val server = AccountServer().apply(configure)
        server.start()
        // Clearing the user first keeps a token left by an earlier test out of the init request.
        SdkConfigStore.setUserInfo(null)
        var done = false
        SdkCallbackRegistry.setSdkCallback(object : GameCallback() {
            override fun onInitFinished(success: Boolean, error: String) {
                // Only a successful init sets done; a failed init leaves it false, so waitFor
                // times out and fails the test.
                done = success
            }
        })
        SDKImpl.getInstance().init(RuntimeEnvironment.getApplication())
        waitFor { done }
        // Unregistering leaves each test free to install its own callback.
        SdkCallbackRegistry.setSdkCallback(null)
        return server
    }

    /** Idles the main looper until the condition holds (account-server answers arrive there). */
    fun waitFor(condition: () -> Boolean) {
        // Checks every 5 ms for up to 10 seconds; the assertion fails the test once the deadline
        // has passed.
        val deadline = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(5)
            // Robolectric's main looper does not run on its own, so idling it here delivers the
            // account-server answers that were posted to it.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Makes an account on the stand-in and signs it in. */
    fun signIn(server: AccountServer, email: String?, password: String?): QGUserData {
        val json = server.addAccount(email, password)
        val user = QGUserData(json.getString("uid"), json.getString("userName"), json.getString("token"), email)
        // Stored as the current user, so every later account request carries this token.
        SdkConfigStore.setUserInfo(user)
        return user
    }

    /** An SDKCallback whose methods do nothing unless overridden. */
    open class GameCallback : QuickGameManager.SDKCallback {
        override fun onLoginFinished(userData: QGUserData?, holder: com.torrora.android.sdk.model.QGUserHolder?) {}
        override fun onGooglePlaySub(sku: String?, orderId: String?, isSuccess: Boolean, isAcknowledged: Boolean) {}
        override fun onInitFinished(success: Boolean, error: String) {}
        override fun onLogout() {}
    }
}
