/*
 * Opens InviteCodeActivity through its launch helper and exercises the code form: activation
 * against the test account server, the input filter and length rules, and the two ways of closing.
 */
package com.torrora.android.sdk.login

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.torrora.android.sdk.R
import com.torrora.android.sdk.TestSdk
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InviteCodeActivityTest {
    /**
     * launch starts the activity from a plain host; the captured intent then builds the real
     * InviteCodeActivity, so it sees exactly what launch sent.
     */
    private fun open() = Robolectric.buildActivity(Activity::class.java).setup().get().let {
        InviteCodeActivity.launch(it)
        Robolectric.buildActivity(InviteCodeActivity::class.java, shadowOf(it).nextStartedActivity).setup()
    }

    @Test
    fun activatesAHeldCodeOnceThenShowsTheRefusal() {
        val server = TestSdk.start { addInviteCode("GIFT2024") }
        try {
            // A signed-in account is needed so the activation request carries a token; null email
            // and password are passed through as they are.
            TestSdk.signIn(server, null, null)
            val c = open()
            c.get().findViewById<EditText>(R.id.et_code).setText("GIFT2024")
            val submit = c.get().findViewById<View>(R.id.tv_submit)
            submit.performClick()
            // The first use of the code succeeds and shows the common success text.
            TestSdk.waitFor { ShadowToast.getTextOfLatestToast() == c.get().getString(R.string.gs_common_msg_success) }
            submit.performClick()
            // The second use gets the server's refusal message as the toast.
            TestSdk.waitFor { ShadowToast.getTextOfLatestToast() == "Invite code already used" }
            c.pause().stop().destroy()
        } finally {
            server.stop()
            SdkConfigStore.setUserInfo(null)
        }
    }

    @Test
    fun formRulesAndClosing() {
        val c = open()
        val code = c.get().findViewById<EditText>(R.id.et_code)
        val clear = c.get().findViewById<View>(R.id.iv_clear)
        val submit = c.get().findViewById<View>(R.id.tv_submit)
        // Both CJK characters are dropped, leaving "ABC"; three characters keep submit disabled.
        code.setText("码AB码C")
        assertEquals("ABC", code.text.toString())
        assertEquals(View.VISIBLE, clear.visibility)
        assertFalse(submit.isEnabled)
        // Four characters are enough to enable submit.
        code.setText("ABCD")
        assertTrue(submit.isEnabled)
        code.setText("x".repeat(120))
        // 120 characters are cut to 100.
        assertEquals(100, code.length())
        // Clearing empties the field, hides the clear icon and disables submit again.
        clear.performClick()
        assertEquals("", code.text.toString())
        assertEquals(View.GONE, clear.visibility)
        assertFalse(submit.isEnabled)
        c.get().findViewById<View>(R.id.ib_exit).performClick()
        assertTrue(c.get().isFinishing)
        c.pause().stop().destroy()
        val b = open()
        // The back key finishes the activity just as the exit button does.
        b.get().onBackPressed()
        assertTrue(b.get().isFinishing)
        b.pause().stop().destroy()
    }
}
