/*
 * Tests the two-step change of a bound email against the test account server. Step one verifies
 * the current email with a type 3 code. Step two sends a type 2 code to the new email and submits
 * the change. Each step is a fragment in android.R.id.content, and step() reads the one on screen,
 * so the tests can tell whether the flow moved on. After the change, logins show that the account
 * now answers only to the new email.
 */
package com.torrora.android.sdk.user.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.torrora.android.sdk.R
import com.torrora.android.sdk.TestSdk
import com.torrora.android.sdk.login.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EmailBindChangeActivityTest {
    /**
     * A new server per test instance; tearDown stops it and clears the stored user.
     */
    private val server = TestSdk.start()

    @After
    fun tearDown() {
        server.stop()
        SdkConfigStore.setUserInfo(null)
    }

    private fun open(): EmailBindChangeActivity {
        // Signs in with "pass123"; the login helper below reuses that same password.
        TestSdk.signIn(server, "old@x.com", "pass123")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EmailBindChangeActivity.launch(host)
        return Robolectric.buildActivity(EmailBindChangeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, s: String?) = findViewById<EditText>(id).setText(s)
    private fun EmailBindChangeActivity.step() = supportFragmentManager.findFragmentById(android.R.id.content)

    /**
     * Returns 0 on success or the server's error code. For example, an email no longer bound to
     * any account gives 40001.
     */
    private fun login(email: String): Int {
        var code: Int? = null
        UserAccountManager.login(email, "pass123", object : ApiCallback<JSONObject>() {
            override fun onSuccess(result: JSONObject) { code = 0 }
            override fun onFailed(error: ApiError) { code = error.getErrorCode() }
        })
        TestSdk.waitFor { code != null }
        return code!!
    }

    @Test
    fun changesTheBoundEmailInTwoSteps() {
        val a = open()
        // This view shows the currently bound email.
        assertEquals("old@x.com", a.findViewById<TextView>(R.id.tv_old_phone).text.toString())
        val send = a.findViewById<TextView>(R.id.btn_send_code)
        send.performClick()
        TestSdk.waitFor { !send.isEnabled }
        // Right after sending, the button shows the full 60-second countdown.
        assertEquals("60s", send.text.toString())
        // Type 3 is the code the server issues for the email already bound to the account.
        a.type(R.id.et_code, server.codeFor("old@x.com", 3))
        a.click(R.id.btn_submit)
        // Moving to the second fragment is the only sign that step one passed.
        TestSdk.waitFor { a.step() is EmailBindChangeTwoFragment }

        a.type(R.id.et_email, "new@x.com")
        a.click(R.id.btn_send_code)
        // Nothing on screen signals the second send here, so the wait watches the server for the
        // issued type 2 code.
        TestSdk.waitFor { server.codeFor("new@x.com", 2) != null }
        a.type(R.id.et_code, server.codeFor("new@x.com", 2))
        a.click(R.id.btn_submit)
        TestSdk.waitFor { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(a.getString(R.string.gs_common_msg_success), ShadowToast.getTextOfLatestToast())
        assertEquals("new@x.com", SdkConfigStore.getUserInfo()!!.emailAccountName)
        assertEquals(0, login("new@x.com"))
        // The old email maps to no account any more, so its login gets 40001.
        assertEquals(40001, login("old@x.com"))
    }

    @Test
    fun stepOneKeepsAnEmptyOrWrongCodeAndBackCloses() {
        val a = open()
        val one = a.step()
        // With an empty code the submit sends nothing, so no progress dialog appears.
        a.click(R.id.btn_submit)
        assertNull(ShadowDialog.getLatestDialog())
        a.type(R.id.et_code, "123456")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        a.click(R.id.btn_submit)
        // 123456 was never issued for the old email, so the server answers 40004.
        TestSdk.waitFor { ShadowToast.getTextOfLatestToast() == "Invalid verification code" }
        // The same fragment instance is still on screen, so a refused code keeps step one and its
        // input.
        assertSame(one, a.step())
        // The dialog shown during the request is closed again after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Back on step one closes the whole activity rather than returning to an earlier screen.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
