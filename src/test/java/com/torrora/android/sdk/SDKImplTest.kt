/*
 * Runs the SDK's init against the test account server under Robolectric and checks both the
 * reported result and the product config stored from the server's answer.
 */
package com.torrora.android.sdk

import com.torrora.android.sdk.login.SdkCallbackRegistry
import com.torrora.android.sdk.login.SdkConfigStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SDKImplTest {
    /**
     * Null means init has not answered yet; waitFor polls until it is set.
     */
    private var result: Boolean? = null

    @After
    fun tearDown() {
        // Clearing the callback keeps later tests from writing into this test's result.
        SdkCallbackRegistry.setSdkCallback(null)
    }

    private fun init() {
        result = null
        SdkCallbackRegistry.setSdkCallback(object : TestSdk.GameCallback() {
            override fun onInitFinished(success: Boolean, error: String) {
                result = success
            }
        })
        SDKImpl.getInstance().init(RuntimeEnvironment.getApplication())
        // The init answer arrives through the main looper, so this must idle it rather than just
        // sleep.
        TestSdk.waitFor { result != null }
    }

    @Test
    fun initStoresTheServersProductConfig() {
        // The three flags set on the server before init are expected back in SdkConfigStore,
        // including the false value.
        val server = TestSdk.start { regMailVerify = true; regInviteOpen = true; closeBdMailVerify = false }
        try {
            init()
            assertEquals(true, result)
            val config = SdkConfigStore.getInitData()!!.productConfig!!
            assertTrue(config.regMailVerify)
            assertTrue(config.regInvite!!.isOpen)
            assertFalse(config.closeBdMailVerify)
        } finally {
            server.stop()
        }
    }

    /**
     * No server is started here, so the init request cannot connect and init must report false.
     */
    @Test
    fun initFailsWithNoServer() {
        init()
        assertEquals(false, result)
    }
}
